/*
 * Shared base for forms that create or edit a portfolio entry. It keeps the form rows and
 * sections, plus the option lists the fragment's callbacks fill: sections, roles and approval
 * teachers. onValueChanged records row edits into formValues, toggling category ticks and
 * collecting attachment rows. buildMultipartBody turns the collected values into a multipart form
 * with attachments, section, names, years, end date, role, approval teacher and ticked categories.
 * Subclasses must implement onSectionsLoaded, which PortfolioSectionsCallback calls once sections
 * are parsed.
 */
package hk.ralteto.schoolinkdev.base;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quemb.qmbform.descriptor.RowDescriptor;
import com.quemb.qmbform.descriptor.SectionDescriptor;
import com.quemb.qmbform.descriptor.Value;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioApprovalTeacher;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioCategoryType;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioRole;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioSection;
import hk.ralteto.schoolinkdev.models.portfolio.SchoolStringOption;
import hk.ralteto.schoolinkdev.models.portfolio.YearStringOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class BasePortfolioFormFragment extends BaseFormFragment {

    public RowDescriptor descriptionRow, programmeNameEngRow, programmeNameRow, programmeNameChiRow, organisationRow,
            prizeNameRow, locationRow, startYearRow, endYearRow, endDateRow, serviceHoursRow,roleRow, approvalTeacherRow;

    public SectionDescriptor programmeSection, participationSection, awardSection, serviceSection, attachmentSection, approvalSection,
             dateSection;

    public List<YearStringOption> yearOptions;
    public List<SchoolStringOption> schoolOptions;
    public Map<String, Object> formValues2 ;

    public int roleCount=0;
    /**
     * Each run of buildMultipartBody adds one per ticked category, and nothing in this class
     * resets it.
     */
    public  int ticketedCategoryCount=0;

    /**
     * PortfolioSectionsCallback adds only student-uploadable sections to this list and sets
     * selectedSection to the last one it adds.
     */
    public ArrayList<PortfolioSection> sections;
    public PortfolioSection selectedSection;

    public ArrayList<PortfolioCategoryType> categories;
    public ArrayList<PortfolioRole> roles;
    /**
     * PortfolioSectionsCallback replaces this with a new list before requesting teachers, and
     * ApprovalTeachersCallback fills it.
     */
    public ArrayList<PortfolioApprovalTeacher> approvalTeachers;

    public boolean initialLoad = true;

    public abstract void onSectionsLoaded();


    @Override
    public void createDescriptor() {
        super.createDescriptor();

        schoolOptions = new ArrayList<>();
        // The option values 0 and 1 are the ones buildMultipartBody maps to "InsideSchool" and
        // "OutsideSchool".
        schoolOptions.add(new SchoolStringOption(getString(R.string.portfolio_inside), 0));
        schoolOptions.add(new SchoolStringOption(getString(R.string.portfolio_outside), 1));

    }


    /**
     * Expects formValues to hold "attachments" as a List of paths, plus non-null programmeNameEng,
     * programmeNameChi, location, startSchoolYear, endSchoolYear and participatingRole entries of
     * the cast types. Optional fields are sent only when present.
     */
    public MultipartBody.Builder buildMultipartBody(Map<String, Object> formValues)
    {
        MultipartBody.Builder p = new MultipartBody.Builder();
        p.setType(MultipartBody.FORM);
        List<String> paths = (List<String>) formValues.get("attachments") ;
        for (int i = 0; i < paths.size(); i++) {
            String filePath = paths.get(i);
            // The extension is the text after the last dot, so "/sdcard/a/photo.jpg" gives "jpg"
            // and the media type "image/jpg". A path without a dot gives the whole path.
            String extension = filePath.substring(filePath.lastIndexOf('.') + 1);
            File file;
            if (filePath.startsWith("http")) {
                // remote attachments are taken from the image loader's disk cache
                ImageLoader imageLoader = ImageLoader.getInstance();
                file = imageLoader.getDiskCache().get(filePath);
                if ( file == null || !file.exists() ) {
                    // an attachment no longer in the cache is left out
                    continue;
                }
                file.exists();
            }
            else {
                file = new File(filePath);
            }
            // The part name uses the list index, so skipped cache misses leave gaps. If the second
            // of three attachments is skipped, the parts are Attachment1 and Attachment3.
            p.addFormDataPart("attachments[]", "Attachment" +  (i + 1),
                    RequestBody.create(MediaType.parse("image/" + (extension)),file));
        }
        // The selected section is sent, falling back to the first loaded section when none is
        // selected.
        p.addFormDataPart("sectionID",Integer.toString((selectedSection != null ? selectedSection : sections.get(0)).sectionID));
        p.addFormDataPart("activityName",formValues.get("programmeNameEng").toString());
        p.addFormDataPart("activityNameChi",formValues.get("programmeNameChi").toString());
        if (formValues.get("description")!=null)
            p.addFormDataPart("activityDescriptionChi",formValues.get("description").toString());
        if (formValues.get("organisation")!=null)
            p.addFormDataPart("organization",formValues.get("organisation").toString());
        if (formValues.get("prizeNameEng")!=null)
            p.addFormDataPart("prizeNameEng",formValues.get("prizeNameEng").toString());
        if (formValues.get("prizeNameChi")!=null)
            p.addFormDataPart("prizeNameChi",formValues.get("prizeNameChi").toString());
        // A location value other than 0 or 1 sends no location part.
        if (((SchoolStringOption) formValues.get("location")).value ==0)
            p.addFormDataPart("location","InsideSchool");
        else if (((SchoolStringOption) formValues.get("location")).value ==1)
            p.addFormDataPart("location","OutsideSchool");
        p.addFormDataPart("startYear",Integer.toString(((YearStringOption)formValues.get("startSchoolYear")).value));
        p.addFormDataPart("endYear",Integer.toString(((YearStringOption)formValues.get("endSchoolYear")).value));
         Date endDate =((Date)formValues.get("endDate"));
         // Joda treats a null instant as the current time, so a missing endDate would be sent as
         // today.
         String dateString = new org.joda.time.DateTime(endDate).toString("yyyy-MM-dd");
        System.out.println(dateString);
        // An empty-string value is skipped. Any other non-null value must be a Float, or the cast
        // throws.
        if (formValues.get("serviceHours")!=null && !formValues.get("serviceHours").toString().equals(""))
            p.addFormDataPart("serviceHours",((Float)formValues.get("serviceHours")).toString());
        p.addFormDataPart("endDate",dateString);
        p.addFormDataPart("roleID",Integer.toString(((PortfolioRole) formValues.get("participatingRole")).roleID));
        if (formValues.get("approvalTeacher")!=null)
            p.addFormDataPart("approvalTeacherID",Integer.toString(((PortfolioApprovalTeacher) formValues.get("approvalTeacher")).teacherID));
        // Each ticked category is sent as a separate repeated "sLPCategories[]" part holding its
        // categoryID.
        for (int i = 0; i < categories.size(); i++) {
            if(categories.get(i).ticked) {
                ticketedCategoryCount++;
                p.addFormDataPart("sLPCategories[]",Integer.toString(categories.get(i).categoryID));
            }
        }

        return p;
    }

    /**
     * The dialog's dismiss action does nothing, so the user simply stays on the form.
     */
    public void showNullBlockError() {
        UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.portfolio_have_null_block, new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void onValueChanged(RowDescriptor rowDescriptor, Value<?> oldValue, Value<?> newValue) {

        String tag = rowDescriptor.getTag();

        // A row whose tag equals a category name flips that category's ticked flag on every change
        // event instead of reading newValue.
        for (int i = 0; i < categories.size(); i++) {
            if (tag.equals(categories.get(i).getName()))
            {
                categories.get(i).setTicked(!categories.get(i).ticked);
            }
        }

        // Every row whose tag contains "attachment" is gathered into one map keyed by row tag. A
        // null newValue removes that row's entry.
        if (tag.contains("attachment")) {
            HashMap<String, String> attachments = formValues.containsKey("attachments") ? (HashMap<String, String>) getValue2("attachments") : new HashMap<String, String>();
            if (newValue != null) {
                attachments.put(tag, (String) newValue.getValue());
            } else {
                attachments.remove(tag);
            }
            formValues.put("attachments", attachments);
        } else {
            // Other rows are stored under their tag as the Value object received, not its
            // unwrapped value.
            formValues.put(rowDescriptor.getTag(), newValue);
        }

    }


}
