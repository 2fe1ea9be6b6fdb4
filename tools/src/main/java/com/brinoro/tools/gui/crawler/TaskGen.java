package com.brinoro.tools.gui.crawler;

import com.ideit.web.Reference;
import com.ideit.web.Resource;
import com.ideit.web.ResourceHttpMetaData;
import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskParameter;
import com.brinoro.task.model.TaskSequenceNode;
import com.brinoro.tools.gui.HttpTaskNodeUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.tree.TreeModel;

/**
 * Provides means to generate tasks out of a web tree.
 */
class TaskGen {

    /**
     * Initializes the HTTP tasks of the scenario model.
     *
     * @param scenario the scenario model to initialize.
     */
    static void initTasks(ScenarioModel scenario) {
        HttpTaskNodeUtil.initTasks(scenario);
    }

    /**
     * Create a subtree of GET tasks without depth or node limits.
     *
     * @param scenario  the scenario model to add task to.
     * @param subRoot   the root of the sub tree.
     * @param tree      the web tree to generate tasks for.
     *
     * @return false if the node limit was exceeded.
     */
    static boolean addSubtreeNodes(AbstractInfoNode scenario, Resource subRoot, TreeModel tree) {
        // MAX_VALUE for both limits means depth and node count never stop the walk.
        return addSubtreeNodes(scenario, subRoot, tree, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Create a subtree of GET tasks.
     *
     * @param scenario  the scenario model to add task to.
     * @param subRoot   the root of the sub tree.
     * @param tree      the web tree to generate tasks for.
     * @param maxDepth  max tree depth (-1 is infinite)
     * @param maxNodes  max nodes (-1 is infinite)
     *
     * @return false if the node limit was exceeded.
     */
    static boolean addSubtreeNodes(AbstractInfoNode scenario, Resource subRoot, TreeModel tree, int maxDepth, int maxNodes) {
        // The subtree root is always added and counts as the first node, even with a zero node
        // limit.
        scenario.add(createNode(subRoot));

        List children=null;
        LinkedList nextChildren=null;
        int depth=0, nodes=1;
        // Any negative limit, not only -1, is treated as unlimited.
        int md=(maxDepth>-1)?maxDepth:Integer.MAX_VALUE;
        int mn=(maxNodes>-1)?maxNodes:Integer.MAX_VALUE;

        // Breadth-first, one tree level per pass. Limits are only checked between levels, so a
        // level is always added in full. For example, maxNodes 3 with a root of 5 children adds
        // all 6 nodes and returns false. maxDepth 0 adds only the root.
        for(children=findPlainChildren(subRoot, tree); children.size()>0 && depth<md && nodes<mn; children=nextChildren,depth++) {
            nextChildren = new LinkedList();

            for(Iterator i=children.iterator(); i.hasNext(); ) {
                Resource r=(Resource)i.next();
                scenario.add(createNode(r));
                nodes++;
                nextChildren.addAll(findPlainChildren(r, tree));
            }
        }

        // False when the last level pushed the count past the limit. A node limit of 0 always
        // gives false.
        return nodes<=mn;
    }

    /**
     * @param resource the resource to find children for.
     *
     * @return a list of all references of resource. Includes every reference up to,
     *         but not including plain references.
     */
    static List findRefs(Resource resource) {
        // The resource itself comes first, so its GET task leads the sequence.
        LinkedList inlinedRefs=new LinkedList();
        inlinedRefs.add(resource);

        LinkedList compositeRefs=new LinkedList();

        int[] oix=resource.getOutArcIndices();
        Reference ref=null;

        for(int i=0; i<oix.length; i++) {
            ref=(Reference)resource.getArc(oix[i]);

            // type 3: inlined reference, type 2: composite reference
            if(ref.getType()==3)
                inlinedRefs.add(resource.getNode(oix[i]));
            else if(ref.getType()==2)
                compositeRefs.add(resource.getNode(oix[i]));

        }

        // Composite targets are expanded after the direct inlined refs. Their own results,
        // including the target itself, are appended in out-arc order.
        if(compositeRefs.size()>0) {
            for(Iterator i=compositeRefs.iterator(); i.hasNext(); ) {
                inlinedRefs.addAll(findRefs((Resource)i.next()));
            }
        }

        return inlinedRefs;
    }

    /**
     * @param resource the resource to find children for.
     * @param tree     where to find the children.
     *
     * @return a list of all plain references of resource.
     */
    static List findPlainChildren(Resource resource, TreeModel tree) {
        LinkedList children=new LinkedList();
        // Starts from the tree children, in tree order.
        int numChildren=tree.getChildCount(resource);

        for(int ix=0; ix<numChildren; ix++) {
            children.add(tree.getChild(resource, ix));
        }

        LinkedList compositeRefs=new LinkedList();

        int[] oix=resource.getOutArcIndices();
        Reference ref=null;

        for(int i=0; i<oix.length; i++) {
            ref=(Reference)resource.getArc(oix[i]);

            // type 2: composite reference
            if(ref.getType()==2)
                compositeRefs.add(resource.getNode(oix[i]));

        }

        // Children reached by a composite reference are replaced by their own plain children,
        // appended at the end of the list.
        if(compositeRefs.size()>0) {
            LinkedList frameChildren=new LinkedList();

            for(Iterator i=compositeRefs.iterator(); i.hasNext(); ) {
                Resource r=(Resource)i.next();

                for(ListIterator j=children.listIterator(); j.hasNext(); ) {
                    // Matched by identity. A composite target that is not a tree child of this
                    // resource is not expanded.
                    if(r==j.next()) {
                        frameChildren.addAll(findPlainChildren(r, tree));
                        // Removed through the iterator so the list can change while it is being
                        // walked.
                        j.remove();
                    }
                }
            }

            children.addAll(frameChildren);
        }

        return children;
    }

    static AbstractInfoNode createNode(Resource resource) {
        // One sequence per page, holding the page and its inlined and composite-expanded
        // resources.
        return createPageSequence(createName(resource), findRefs(resource));
    }

    /**
     * Create a task sequence node with a list of url tasks.
     *
     * @param name the name of the sequence node.
     * @param urls the list of URLs.
     */
    static TaskSequenceNode createPageSequence(String name, List urls) {
        TaskSequenceNode node=new TaskSequenceNode(name);

        for(Iterator i=urls.iterator(); i.hasNext(); ) {
            node.add(createGetTask((Resource)i.next()));
        }

        return node;
    }

    /**
     * Create a GET task.
     *
     * @param resource the web resource to load.
     */
    static TaskNode createGetTask(Resource resource) {
        // Only the "URL" and "ResponseCode" parameters are filled. Other parameters keep the
        // template's values.
        ResourceHttpMetaData httpMeta=(ResourceHttpMetaData)resource.getHttpMetaData();

        TaskNode ti=HttpTaskNodeUtil.getTaskNode(HttpTaskNodeUtil.GET_TASK_TYPE);
        ti.setName(createName(resource));
        Vector params=ti.getTaskParameters();
        TaskParameter p=null;

        for(int i=0; i<params.size(); i++) {
            p=(TaskParameter)params.elementAt(i);

            if(p.getName().equals("URL")) {
                p.setValue(resource.getId());
            } else if(p.getName().equals("ResponseCode")) {
                p.setValue(new Integer(httpMeta.getHttpResponseCode()));
            }
        }

        return ti;
    }

    static String createName(Resource resource) {
        String type=resource.getMimeType();

        return HttpTaskNodeUtil.createNodeName(resource.getId(), type, 20);
    }
}
