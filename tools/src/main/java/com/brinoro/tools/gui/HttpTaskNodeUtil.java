package com.brinoro.tools.gui;

import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.Util;

import java.net.URL;
import java.util.Vector;

/**
 * TaskNode types supported by Pure/LoadENGINE.
 *
 */
public class HttpTaskNodeUtil {

    /**
     * Task type constants, used as indexes into the task node array.
     */
    public static int INIT_TASK_TYPE = 0;
    /**
     * These values index httpNodes and both class-name arrays, so each array must list its classes
     * in this order with MAX_TASK_TYPE entries.
     */
    public static int GET_TASK_TYPE = 1;
    public static int POST_TASK_TYPE = 2;
    public static int POST_FILE_TASK_TYPE = 3;
    public static int POST_CONTENT_TASK_TYPE = 4;
    public static int POST_BINARY_CONTENT_TASK_TYPE = 5;
    public static int SOAP_TASK_TYPE = 6;
    public static int MAX_TASK_TYPE = 7;

    public static final String HEADER_SOAP_ACTION = "SOAPAction";
    /**
     * The task nodes as array of TaskNodeInfo objects
     */
    private static TaskNodeInfo[] httpNodes;

    /**
     * There is no separate binary-content class here; index 5 reuses the post-content class.
     */
    private static String[] v31TaskClasses = { // Version 31 Tasks
            "com.brinoro.task.tasks.http.HttpInitTask",
            "com.brinoro.task.tasks.http.HttpGetTask",
            "com.brinoro.task.tasks.http.HttpPostTask",
            "com.brinoro.task.tasks.http.HttpPostFileTask",
            "com.brinoro.task.tasks.http.HttpPostContentTask",
            "com.brinoro.task.tasks.http.HttpPostContentTask",
            "com.brinoro.task.tasks.http.HttpPostSOAPTask",
    };

    private static String[] newTaskClasses = { // New Gen II Tasks
            "com.brinoro.task.tasks.newhttp.HttpInitTask",
            "com.brinoro.task.tasks.newhttp.HttpGetTask",
            "com.brinoro.task.tasks.newhttp.HttpPostTask",
            "com.brinoro.task.tasks.newhttp.HttpPostFileTask",
            "com.brinoro.task.tasks.newhttp.HttpPostContentTask",
            "com.brinoro.task.tasks.newhttp.HttpPostBinaryContentTask",
            "com.brinoro.task.tasks.newhttp.HttpPostSOAPTask"
    };

    /**
     * Initializes all Tasks available
     */
    public static void initTasks(ScenarioModel model) {
    	Vector verifiedNodes = model.getAllVerifiedTaskTypes();
        // Every call rebuilds the table. getTaskNode depends on it, so initTasks must run first.
        httpNodes = new TaskNodeInfo[MAX_TASK_TYPE];
        String[] taskClasses = newTaskClasses;
        // Boolean.getBoolean is true only when the system property "brinoro.httpv31" equals
        // "true", ignoring case.
        if (Boolean.getBoolean("brinoro.httpv31"))
            taskClasses = v31TaskClasses;
        for (int i = 0; i < MAX_TASK_TYPE; i++) {
            httpNodes[i] = new TaskNodeInfo(i, taskClasses[i], verifiedNodes);
        }
    }

    /**
     * Returns TaskNode info for specified Task
     */
    public static TaskNode getTaskNode(int type) {
        TaskNodeInfo tni = httpNodes[type];
        // Each caller receives the result of clone() rather than the stored node itself.
        return (TaskNode)tni.getTaskNode().clone();
    }

    /**
     * Creates name for specifed node according to the raw content type.
     * @param uri (URI of node)
     * @param type (content type)
     * @param maxLen (maximum length of the name)
     */
    public static String createNodeName(String uri, String type, int maxLen)
    {
        return createName(uri, type, maxLen);
    }

    /**
     * Check Task nodes.
     * If nodes are not verified then write error message to system.err.
     */
    private static void checkNode(TaskNode tn) {
        if (!tn.isVerified())
            System.err.println("Error: Can't initialize Task: "+tn.getClassPath()+"\n"+tn.getErrorMsg());
    }

    /**
     * Creates name for specifed node according to the raw content type.
     */
    private static String createName(String uri, String type, int maxLen) {
        if ((type == null) || type.startsWith("text")) {
            return createNameFromURI(uri, maxLen);
        } else if (type.startsWith("image")) {
            return "image";
        } else if (type.startsWith("audio")) {
            return "audio";
        } else if (type.startsWith("video")) {
            return "video";
        } else if (type.startsWith("application")) {
            return "application";
        } else {
            return createNameFromURI(uri, maxLen);
        }
    }

    /**
     * Returns short name for URI.
     *
     * Rules:
     * 1. Any query part (from the "?" character) is dropped.
     * 2. If we can create a valid URL from the string and its file part
     *    is longer than three characters, the file part is used.
     * 3. If the name is longer than maxLen, only its last characters are
     *    kept, prefixed with "...".
     */
    static String createNameFromURI(String uri, int maxLen) {
        String name = uri;
        // The query is dropped first, so it never shows up in the name.
        int smark = name.indexOf('?');
        if (smark != -1) {
            name = name.substring(0, smark);
        }
        try {
            // A string that is not a valid URL throws, and the name stays as the string without
            // its query.
            URL url = new URL(name);
            String filePath = url.getFile();
            // Short paths such as "/" or "" are skipped, so the full URL is kept instead.
            if (filePath.length() > 3) {
                name = filePath;
            }
        } catch (Exception e) {
        }

        int len = name.length();

        if (len > maxLen) {
            StringBuffer tmpBuf = new StringBuffer("...");
            // With maxLen 10 and a 20-character name, the result is "..." plus the last 7
            // characters, exactly 10 in all.
            tmpBuf.append(name.substring(len - (maxLen - 3)));
            name = tmpBuf.toString();
        }
        return name;
    }

    /**
     * Storage in an array
     */
    static class TaskNodeInfo {
        int type;
        String className;
        TaskNode node;
        
        TaskNodeInfo(int type, String className, Vector verifiedNodes) {
            this.type = type;
            this.className = className;
            initNode(verifiedNodes);
        }
        
        TaskNode getTaskNode() {
            return node;
        }
        
        void initNode(Vector verifiedNodes) {
            // A missing or unverified node is only reported. It is still stored, possibly as null.
            node = Util.getTaskNodeForClassPath(className, verifiedNodes);
            if (node == null)
                System.err.println("Error: Can't initialize Task: "+className);
            else if (!node.isVerified())
                System.err.println("Error: Can't initialize Task: "+
                        node.getClassPath()+"\n"+node.getErrorMsg());
        }
    }
}
