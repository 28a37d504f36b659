/*
 * A Runnable given to the confirm dialog for the late button; when run, it calls markAll(1) on its
 * fragment.
 */
package hk.ralteto.schoolinkdev.fragments.course;

public class MarkAllLateTask implements Runnable
{
    public final CourseAttendanceFragment fragment;
    
    public MarkAllLateTask(final CourseAttendanceFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        this.fragment.markAll(1);
    }
}
