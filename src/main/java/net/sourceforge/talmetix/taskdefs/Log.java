package net.sourceforge.talmetix.taskdefs;

import org.apache.tools.ant.Task;

/**
 * Forwards messages to the owning Ant task. CheckBase.setLog can swap in another instance.
 */
public class Log {
    private final Task task;

    /**
     * Configure logger.
     * @param task pass log messages to this object
     */
    public Log(Task task) {
        this.task = task;
    }

    public void log(String msg, int level) {
        task.log(msg, level);
    }
}
