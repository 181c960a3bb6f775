/*
 * Keeps only a reference to its parent job, set once at construction.
 */
package common;

/**
 * A unit of work. Jobs form a tree through their parent.
 */
public class Job
{
    private final Job parent;

    /**
     * @param parent the job this one belongs to, or null for a top-level job
     */
    public Job(Job parent)
    {
        this.parent = parent;
    }
}
