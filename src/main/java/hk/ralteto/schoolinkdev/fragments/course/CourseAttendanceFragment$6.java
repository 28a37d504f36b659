package hk.ralteto.schoolinkdev.fragments.course;

/**
 * Confirm action for the fourth bulk button; it marks every editable record with flag 3.
 */
public class CourseAttendanceFragment$6 implements Runnable
{
    public final CourseAttendanceFragment fragment;
    
    public CourseAttendanceFragment$6(final CourseAttendanceFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        this.fragment.markAll(3);
    }
}
