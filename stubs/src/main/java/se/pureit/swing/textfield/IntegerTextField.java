/* Stand-in for the PureIT Swing library (se.pureit): a text field for whole numbers. */
package se.pureit.swing.textfield;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/** A text field that only takes digits with an optional leading minus; other edits are refused. */
public class IntegerTextField extends JTextField
{
	public IntegerTextField(int columns)
	{
		super(columns);
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter()
		{
			@Override
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs) throws BadLocationException
			{
				replace(fb, offset, 0, text, attrs);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
			{
				String old = fb.getDocument().getText(0, fb.getDocument().getLength());
				String now = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
				if (now.matches("-?[0-9]*"))
				{
					fb.replace(offset, length, text, attrs);
				}
				else
				{
					UIManager.getLookAndFeel().provideErrorFeedback(IntegerTextField.this);
				}
			}
		});
	}

	/** The number in the field; 0 when the field is empty or holds no valid int. */
	public int getIntValue()
	{
		try
		{
			return Integer.parseInt(getText());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
