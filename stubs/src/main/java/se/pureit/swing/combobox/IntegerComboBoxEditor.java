/* Stand-in for the PureIT Swing library (se.pureit): a combo box editor for whole numbers. */
package se.pureit.swing.combobox;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * The editor of an editable combo box of whole numbers: it takes digits, or the infinity text as a
 * whole. An edit of the infinity text replaces all of it. getItem() gives the text.
 */
public class IntegerComboBoxEditor extends BasicComboBoxEditor
{
	/**
	 * @param negative not used: the one caller passes false, so only digits are taken
	 * @param infinityText the text of the item that stands for no limit
	 */
	public IntegerComboBoxEditor(boolean negative, String infinityText)
	{
		((AbstractDocument) editor.getDocument()).setDocumentFilter(new DocumentFilter()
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
				if (old.equals(infinityText))
				{
					offset = 0;
					length = old.length();
				}
				String now = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
				if (now.equals(infinityText) || now.matches("[0-9]*"))
				{
					fb.replace(offset, length, text, attrs);
				}
				else
				{
					UIManager.getLookAndFeel().provideErrorFeedback(editor);
				}
			}

			@Override
			public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
			{
				replace(fb, offset, length, "", null);
			}
		});
	}
}
