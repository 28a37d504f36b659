package hk.ralteto.schoolinkdev.fragments.course;

/**
 * Confirm action for the second bulk button; it marks every editable record with flag 1.
 */
public class CourseAttendanceFragment$4 implements Runnable
{
    public final CourseAttendanceFragment fragment;
    
    public CourseAttendanceFragment$4(final CourseAttendanceFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        this.fragment.markAll(1);
    }
}
