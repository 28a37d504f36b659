/*
 * A Runnable given to the confirm dialog for the early-leave button; when run, it calls markAll(3)
 * on its fragment.
 */
package hk.ralteto.schoolinkdev.fragments.course;

public class MarkAllEarlyLeaveTask implements Runnable
{
    public final CourseAttendanceFragment fragment;
    
    public MarkAllEarlyLeaveTask(final CourseAttendanceFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        this.fragment.markAll(3);
    }
}
