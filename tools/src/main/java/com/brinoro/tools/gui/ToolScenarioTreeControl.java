/*
 * Extends ScenarioTreeControl for the tools GUI. It creates distributor and sequence nodes with
 * generated names, adds task nodes to the inherited tree, and selects or scrolls to what it adds.
 * A single counter numbers both node kinds, so all generated names share one running series.
 * getCurrentTaskSequenceTreeNode turns the current selection into the node that new content
 * belongs in, and falls back to the tree root.
 */
package com.brinoro.tools.gui;

import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskSequenceDistributorNode;
import com.brinoro.task.model.TaskSequenceNode;
import com.brinoro.task.model.TaskSequenceRootNode;
import com.brinoro.task.model.gui.scenariotree.ScenarioTree;
import com.brinoro.task.model.gui.scenariotree.ScenarioTreeControl;

import se.pureit.swing.xmlactions.ActionManager;

public class ToolScenarioTreeControl extends ScenarioTreeControl
{
    /**
     * Starts at 0 and is post-incremented by both node creators. For example, a first root node is
     * "HTTP Session 0" and a following sequence is "Seq1".
     */
    private int currentSeqNo;



    public ToolScenarioTreeControl(ActionManager actionManager)
    {
        super(actionManager);
        // Node properties are shown beside the tree.
        tree.setObjectPropsViewMode(ScenarioTree.PROPS_BESIDE);
    }


    protected void createTaskNode()
    {
        tree.createNode(ScenarioTree.TASK_NODE, null);
        enableControls();
    }



    public AbstractInfoNode createNewRootSequenceNode()
    {
        // For example, with currentSeqNo at 3 the node is named "HTTP Session 3" and the counter
        // becomes 4. Unlike createNewSequenceNode, this method does not call enableControls after
        // selecting the node.
        TaskSequenceDistributorNode newNode =
            new TaskSequenceDistributorNode("HTTP Session " + currentSeqNo++);
        tree.getTreeModel().addDistributorNode(newNode);
        tree.setSelection(newNode);
        return newNode;
    }


    public AbstractInfoNode createNewSequenceNode(AbstractInfoNode parent)
    {
        // Takes the next number from the same counter as the root sequence names.
        TaskSequenceNode newNode =
            new TaskSequenceNode("Seq" + currentSeqNo++, 1);
        tree.getTreeModel().addTaskSequenceNode(parent, newNode);
        tree.setSelection(newNode);
        enableControls();
        return newNode;
    }


    public void addNewRootSequenceIfNeeded()
    {
        AbstractInfoNode seqNode = getCurrentTaskSequenceTreeNode();
        // A new root sequence is made when none is found or the current one already has more than
        // one child. Zero or one child keeps the current node.
        if (seqNode == null || seqNode.getChildCount() > 1)
        {
            createNewRootSequenceNode();
        }
    }


    public AbstractInfoNode getCurrentTaskSequenceTreeNode()
    {
        AbstractInfoNode node = tree.getTreeSelectionModel().getSelectedNode();
        // With no selection, the method returns the tree root.
        if (node != null)
        {
            // Root, distributor and sequence nodes are returned as they are.
            if (node instanceof TaskSequenceRootNode)
            {
                return node;
            }
            if (node instanceof TaskSequenceDistributorNode)
            {
                return node;
            }
            else if (node instanceof TaskSequenceNode)
            {
                return node;
            }
            else if (node instanceof TaskNode)
            {
                // A selected task resolves to its parent, which must be an AbstractInfoNode for
                // the cast to succeed. The parent is returned only when it is a TaskSequenceNode;
                // otherwise the root is used.
                node = (AbstractInfoNode) node.getParent();
                if (node instanceof TaskSequenceNode)
                {
                    return node;
                }
            }
        }

        return getRoot();
    }


    public AbstractInfoNode getRoot()
    {
        return (AbstractInfoNode) tree.getTreeModel().getRoot();
    }


    public void setSelection(AbstractInfoNode node)
    {
        tree.setSelection(node);
    }

    public void showSelectedNodeProps()
    {
        tree.showNodeProperties(tree.getTreeSelectionModel().getSelectedNode());
    }


    public void addTaskNode(TaskNode newNode, AbstractInfoNode parent)
    {
        tree.getTreeModel().addTaskNode(parent, newNode);
        // The new task is made visible and scrolled to, but the selection is left unchanged.
        tree.makeVisibleAndScrollTo(newNode);
    }

    /**
     * Gives callers a public way to run the inherited enableControls.
     */
    public void doEnableControls()
    {
        super.enableControls();
    }

}
