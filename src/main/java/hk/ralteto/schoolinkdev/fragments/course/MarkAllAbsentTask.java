/*
 * A Runnable given to the confirm dialog for the absent button; when run, it calls markAll(2) on
 * its fragment.
 */
package hk.ralteto.schoolinkdev.fragments.course;

public class MarkAllAbsentTask implements Runnable
{
    public final CourseAttendanceFragment fragment;
    
    public MarkAllAbsentTask(final CourseAttendanceFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        this.fragment.markAll(2);
    }
}
