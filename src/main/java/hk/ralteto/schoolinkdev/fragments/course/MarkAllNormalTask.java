/*
 * A Runnable given to the confirm dialog for the normal button; when run, it calls markAll(0) on
 * its fragment.
 */
package hk.ralteto.schoolinkdev.fragments.course;

public class MarkAllNormalTask implements Runnable
{
    public final CourseAttendanceFragment fragment;
    
    public MarkAllNormalTask(final CourseAttendanceFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        this.fragment.markAll(0);
    }
}
