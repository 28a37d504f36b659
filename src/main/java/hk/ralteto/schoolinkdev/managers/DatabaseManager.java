/*
 * Builds the ActiveAndroid Configuration that lists the app's model classes. createConfiguration
 * starts a Configuration.Builder from the given Context, registers each model class in turn and
 * returns the built Configuration. It neither initializes the database nor keeps the result. The
 * chat, booking and user models registered here are the ones the handlers in the managers package
 * read and write.
 */
package hk.ralteto.schoolinkdev.managers;

import android.content.Context;

import com.activeandroid.Configuration;

import hk.ralteto.schoolinkdev.models.AppMenuItems;
import hk.ralteto.schoolinkdev.models.AppPolicy;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.AppUserTypes;
import hk.ralteto.schoolinkdev.models.ContactRecords;
import hk.ralteto.schoolinkdev.models.CustomerInfo;
import hk.ralteto.schoolinkdev.models.MobileSideMenu;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.models.StartupPage;
import hk.ralteto.schoolinkdev.models.TeacherLeave.TeacherLeaveSettings;
import hk.ralteto.schoolinkdev.models.booking.BookingPages;
import hk.ralteto.schoolinkdev.models.booking.BookingSettings;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;
import hk.ralteto.schoolinkdev.models.chat.LocalChatMessages;
import hk.ralteto.schoolinkdev.models.course.CourseGroups;
import hk.ralteto.schoolinkdev.models.course.CourseRooms;
import hk.ralteto.schoolinkdev.models.course.CourseSchedules;
import hk.ralteto.schoolinkdev.models.course.CourseSemesters;
import hk.ralteto.schoolinkdev.models.course.CourseUnits;
import hk.ralteto.schoolinkdev.models.course.Courses;
import hk.ralteto.schoolinkdev.models.course.SemesterCalendars;
import hk.ralteto.schoolinkdev.models.course.TimetableDays;
import hk.ralteto.schoolinkdev.models.course.TimetablePeriods;
import hk.ralteto.schoolinkdev.models.course.Timetables;
import hk.ralteto.schoolinkdev.models.eca.ECASettings;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;
import hk.ralteto.schoolinkdev.models.leave.LeaveApplicationSettings;
import hk.ralteto.schoolinkdev.models.leave.LeaveApplications;
import hk.ralteto.schoolinkdev.models.message.MessageMarked;
import hk.ralteto.schoolinkdev.models.message.MessageTypes;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.models.parenting.ParentingSetting;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioPages;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSettings;
import hk.ralteto.schoolinkdev.models.spe.SPESettings;
import hk.ralteto.schoolinkdev.models.stamp.StampSettings;
import hk.ralteto.schoolinkdev.models.sticker.StickerCache;
import hk.ralteto.schoolinkdev.models.sticker.StickerSetting;

public class DatabaseManager {
    /**
     * Each call creates a new Builder and Configuration from context; nothing is cached between
     * calls.
     */
    public static Configuration createConfiguration(Context context){
        Configuration.Builder builder = new Configuration.Builder(context);
        // A model class missing from this list is not part of the returned Configuration, so each
        // new model needs its own addModelClass line.
        builder.addModelClass(AppMenuItems.class);
        // AppUser supplies the default user that ChatManager and CreateChatMessageHandler attach
        // to stored chat messages.
        builder.addModelClass(AppUser.class);
        builder.addModelClass(AppUserTypes.class);
        builder.addModelClass(CustomerInfo.class);
        builder.addModelClass(LeaveApplications.class);
        builder.addModelClass(Pages.class);
        builder.addModelClass(StartupPage.class);
        builder.addModelClass(CourseGroups.class);
        builder.addModelClass(CourseRooms.class);
        builder.addModelClass(Courses.class);
        builder.addModelClass(CourseSchedules.class);
        builder.addModelClass(CourseSemesters.class);
        builder.addModelClass(CourseUnits.class);
        builder.addModelClass(SemesterCalendars.class);
        builder.addModelClass(TimetableDays.class);
        builder.addModelClass(TimetablePeriods.class);
        builder.addModelClass(Timetables.class);
        builder.addModelClass(Messages.class);
        builder.addModelClass(MessageTypes.class);
        builder.addModelClass(MessageMarked.class);
        // BookingPagesResponseHandler writes fetched pages through
        // BookingPages.handleMultiplePages before it reports success.
        builder.addModelClass(BookingPages.class);
        builder.addModelClass(PortfolioPages.class);
        // These four classes back chat. ChatUsersHandler and loadChatGroups fill ChatUsers and
        // ChatGroups, and the load and sync calls fill ChatMessages. LocalChatMessages holds the
        // queued outgoing messages that CreateChatMessageHandler saves or deletes and
        // syncChatMessages resets.
        builder.addModelClass(ChatUsers.class);
        builder.addModelClass(ChatGroups.class);
        builder.addModelClass(ChatMessages.class);
        builder.addModelClass(LocalChatMessages.class);
        builder.addModelClass(ParentingSetting.class);
        builder.addModelClass(StampSettings.class);
        builder.addModelClass(PortfolioSettings.class);
        builder.addModelClass(SPESettings.class);
        builder.addModelClass(ECASettings.class);
        builder.addModelClass(TeacherLeaveSettings.class);
        builder.addModelClass(HWSetting.class);
        builder.addModelClass(BookingSettings.class);
        builder.addModelClass(AppSetting.class);
        builder.addModelClass(ContactRecords.class);
        builder.addModelClass(LeaveApplicationSettings.class);
        builder.addModelClass(MobileSideMenu.class);
        builder.addModelClass(AppPolicy.class);
        builder.addModelClass(StickerCache.class);
        builder.addModelClass(StickerSetting.class);
        return builder.create();
    }
}
