/*
 * Lets the user rename a recorded route trace or a data file and, for data files, check, delete,
 * email or show on the map individual points. onCreate takes the object passed through
 * ParametersPasser, decides the source type from its exact class and keeps the loaded original
 * plus a clone that holds the label edit. The table has a label field, read-only details and, for
 * data files only, a points section rebuilt from dataPoints after every change. Cancel and Save
 * compare original and edited state through isDirty, and confirmations come back through
 * alertDialogFinished keyed by alert ID.
 */
package net.evledex.ultinavi.auxforms;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexRecorderData;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.EvledexDataMainType;
import net.evledex.ultinavi.datamodels.EvledexDataSubType;
import net.evledex.ultinavi.datamodels.EvledexPoint;
import net.evledex.ultinavi.datamodels.EvledexPointsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Table-based editor screen; it is its own AlertDialogDelegate, so both of its confirmation
 * dialogs report back to alertDialogFinished.
 */
public class TraceEditActivity extends TableViewActivity implements AlertDialogDelegate {

    public enum SourceType { Unknown, Route, Data };

    /**
     * Held so the Toast calls inside this class can pass the activity as their context.
     */
    private TraceEditActivity self = this;

    /**
     * Stays Unknown when the passed object is neither exact class; every getter below then returns
     * null, 0 or false.
     */
    private SourceType sourceType = SourceType.Unknown;

    /**
     * originalRoute is the object as passed in; editedRoute is its clone, which carries the
     * pending label change until doSaveChanges copies it back.
     */
    private Object originalRoute = null;
    private Object editedRoute = null;

    private EvledexRecorderRoute loadedRoute = null;
    private EvledexRecorderData loadedData = null;
    /**
     * Live list of points for a data file, edited in place by deletes and check toggles; null for
     * route traces.
     */
    private EvledexPointsCollection dataPoints = null;

    private ImageButton 	butMarker, butDelete, butCheck, butEmail;
    /**
     * Only valid after setFooter has inflated the data-file footer, which holds these four
     * buttons.
     */
    private void findViewsById_ForData() {
        butMarker = (ImageButton) findViewById(R.id.button_marker);
        butDelete = (ImageButton) findViewById(R.id.button_delete);
        butCheck = (ImageButton) findViewById(R.id.button_check);
        butEmail = (ImageButton) findViewById(R.id.button_email);
    }


    private GroupedTableDataSection secLabel;
    private GroupedTableDataItem itemLabel;
    private GroupedTableDataSection secDetails;
    private GroupedTableDataItem item;

    /**
     * Created only for data files, so code that touches it must first confirm sourceType is Data.
     */
    private GroupedTableDataSection secPoints = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enter animation slides in from the right; outAnimation sets the matching exit, and
        // showOnMapSelectedPoint changes it later.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        outAnimation = R.anim.push_out_to_right;

        // A value must be stored under this key before the activity starts, since getClass is
        // called on it straight away.
        originalRoute = ParametersPasser.globalInstance().get("TraceEditActivity.originalRoute");
        // Compares exact classes, so a subclass of either type leaves sourceType at Unknown.
        if (originalRoute.getClass().equals(EvledexRecorderRoute.class)) {
            sourceType = SourceType.Route;
            loadedRoute = (EvledexRecorderRoute) originalRoute;
            editedRoute = loadedRoute.clone();
        }
        else if (originalRoute.getClass().equals(EvledexRecorderData.class)) {
            sourceType = SourceType.Data;
            loadedData = (EvledexRecorderData) originalRoute;
            editedRoute = loadedData.clone();
            dataPoints = loadedData.getDataPoints();
        }

        setButtonLeftText("Cancel");
        setButtonRightText("Save");

        // The clone starts with the original's label, so the title shows the current name.
        setMainTitle(getEditedRouteLabel());

        // If needed, let's prepare our footer layout with custom buttons
        if (sourceType == SourceType.Data)
        {
            // The footer and its buttons exist only for data files; route traces get no extra
            // buttons.
            setFooter(R.layout.activity_trace_edit_footer);
            findViewsById_ForData();

            butMarker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showOnMapSelectedPoint();
                }
            });

            butDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteCheckedPoints();

                }
            });

            butCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCheckedPoints();
                }
            });

            butEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emailDataFile();
                }
            });

        }  // end custom buttons


        // F I R S T Section: Labels and some buttons
        secLabel = tableData.addSection("LABEL", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        itemLabel = secLabel.addTextField("Name", null, 0);
        // Once uploaded, the name can no longer be edited.
        itemLabel.setCanEdit(!getOriginalRouteHasBeenUploaded());
        itemLabel.setTextValue(getEditedRouteLabel());

        // Aux variables
        String sectionTitle;
        String aux;

        // S E C O N D Section: Route Details (read-only) Information
        switch (sourceType) {
            case Route: sectionTitle = "ROUTE TRACE DETAILS"; break;
            case Data: sectionTitle = "EVLEDEX DATA FILE DETAILS"; break;
            default: sectionTitle = ""; break;
        }
        secDetails = tableData.addSection(sectionTitle, " ", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

        aux = SbUtils.dateString(getOriginalRouteRecordDate(),"dd/MM/yyyy HH:mm:ss");
        item = secDetails.addSimpeItem(aux, "Date", 0, false);
        item.mSubtitleOnTheLeft = true;

        // Count comes from the edited object's numOfPoints field, set when the view is built; it
        // does not follow later point deletions.
        aux = String.format("%d", getEditedRouteNumOfPoints());
        item = secDetails.addSimpeItem(aux, "Points", 0, false);
        item.mSubtitleOnTheLeft = true;

        // For example, an uploaded trace shows "Yes, on " plus its upload time in the same pattern
        // as the Date row; otherwise it shows "No".
        aux = getOriginalRouteHasBeenUploaded() ? String.format("Yes, on %s", SbUtils.dateString(getOriginalRouteUploadDate(),"dd/MM/yyyy HH:mm:ss")) : "No";
        item = secDetails.addSimpeItem(aux, "Uploaded", 0, false);
        item.mSubtitleOnTheLeft = true;

        aux = getOriginalRouteRecordfile();
        // Drops the last three characters, so "trip.sbdcur" (11 characters) becomes substring(0,
        // 8), "trip.sbd".
        if (aux.endsWith(".sbdcur")) aux = aux.substring(0, aux.length() - 3);
        item = secDetails.addSimpeItem(aux, "Filename", 0, false);
        item.mSubtitleOnTheLeft = true;


        // T H I R D Section: If it is a .sbdcur file, let's show the list of points (with checkboxes)
        if (sourceType == SourceType.Data) {
            secPoints = tableData.addSection("Evledex Data Points", " ", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
            refreshDataPoints();
        }



    }



    // In order to adopt the checked state changes from the data tableview,
    // we will reload all datapoints into the tabledata.
    private void refreshDataPoints() {
        // Clears the section and rebuilds one row per point, so the table always mirrors
        // dataPoints, including each point's checked flag.
        if (sourceType == SourceType.Data) {
            secPoints.empty();
            for (EvledexPoint dataPoint: dataPoints) {
                EvledexDataSubType subType = null;
                EvledexDataMainType mainType = sbNaviApplication.evledexDataSections.mainTypeWithID(dataPoint.mainInfo);
                // A sub type is only looked up when the main type has sub types; otherwise the row
                // uses the main type's name and icon.
                if (mainType != null && mainType.subTypes.count() > 0)
                    subType = mainType.subTypeWithID(dataPoint.subInfo);

                String text = dataPoint.text;
                String textRow1;
                int imageResourceID = 0;

                if (mainType != null) {
                    String aux;
                    boolean hasSide;

                    if (subType != null) {
                        aux = subType.name.text;
                        imageResourceID = subType.imageResourceID;
                        hasSide = subType.hasSide;
                    } else {
                        aux = mainType.name.text;
                        imageResourceID = mainType.imageResourceID;
                        hasSide = mainType.hasSide;
                    }

                    // Known types give "name[ side], time @(lat,lon)", where " [R]" or " [L]" is
                    // added only when the type has a side and follows the point's direction.
                    textRow1 = String.format("%s%s, %s @(%s,%s)", aux,
                            (hasSide ? (dataPoint.direction == EvledexPoint.EvledexPointDirection.Right ? " [R]" : " [L]") : ""),
                            SbUtils.dateString(new Date(dataPoint.location.getTime()), "dd/MM/yyyy HH:mm:ss"),
                            SbUtils.decimalCoor2Degrees(dataPoint.location.getLatitude()),
                            SbUtils.decimalCoor2Degrees(dataPoint.location.getLongitude()));
                } else {
                    // Unknown main types fall back to the raw type IDs and direction, with the
                    // same time and coordinate formatting.
                    textRow1 = String.format("type: %d-%d-%s, date: %s, loc: %s, %s",
                            dataPoint.mainInfo,
                            dataPoint.subInfo,
                            dataPoint.direction,
                            SbUtils.dateString(new Date(dataPoint.location.getTime()), "dd/MM/yyyy HH:mm:ss"),
                            SbUtils.decimalCoor2Degrees(dataPoint.location.getLatitude()),
                            SbUtils.decimalCoor2Degrees(dataPoint.location.getLongitude()));
                }


                item = secPoints.addSimpeItem(textRow1, text, imageResourceID, false);
                item.setChecked(dataPoint.checked);

                item.setCanBeChecked(true);
                item.setCanDelete(true);
                item.setKeepSelection(true);
                // The point itself is kept on the row so the delete, check and click callbacks can
                // map the row back to its point.
                item.userData = dataPoint;
            }
        }
    }



    @Override
    public void leftButtonPressed() {
        // Pulls typed values from the table first, so an unconfirmed edit in the name field still
        // counts toward isDirty.
        tableData.updateUserValues();
        setEditedRouteLabel(itemLabel.getTextValue());
        if (isDirty()) {
            // Alert ID 200 routes the answer to alertDialogFinished, which exits only on the
            // positive button.
            sbNaviApplication.showAlertBox(this,
                    "Are you sure you want to discard changes?",
                    "Confirmation",
                    "Discard Changes", "Cancel", null,
                    false, null, this, 200);
        }
        else {
            super.leftButtonPressed();
        }
    }


    @Override
    public void rightButtonPressed() {
        // Same sync as Cancel, so a name still being typed is included in the save.
        tableData.updateUserValues();
        setEditedRouteLabel(itemLabel.getTextValue());
        if (isDirty()) {
            // Writes only when something changed; the didSaveChanges extra tells the caller the
            // stored object was updated.
            doSaveChanges();
            resultData.putExtra("didSaveChanges", true);
        }

        // Exits whether or not anything was saved.
        super.rightButtonPressed();
    }


    @Override
    public void alertDialogFinished(DialogInterface alert, int alertID, Boolean PositiveButtonPressed, Boolean NeutralButtonPressed, String userText) {
        switch (alertID) {
            // ID 100 comes from deleteCheckedPoints and ID 200 from leftButtonPressed; other IDs
            // are ignored.
            case 100:
                if (PositiveButtonPressed)
                    doDeleteCheckedPoints();
                break;

            case 200:
                if (PositiveButtonPressed)
                    super.leftButtonPressed();  // Call the parent button left to exit
                break;
        }
    }


    // =============================================================================================================

    private boolean isDirty() {
        // Dirty means a changed label or, for data files, a point count that differs from the
        // stored numOfPoints; checking or unchecking points alone leaves the screen clean.
        if ( !getOriginalRouteLabel().equals(getEditedRouteLabel() ) )
            return true;
        else if (sourceType == SourceType.Data) {
            if ( getOriginalRouteNumOfPoints() != dataPoints.count() )
                return true;
        }
        return false;
    }



    @Override
    public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection gtSection, GroupedTableDataItem gtItem, String textValue) {
        super.OnGroupedTableDataForTextFieldSetValue(gtSection, gtItem, textValue);

        // Keeps the clone's label in step with each committed edit of the name field.
        if (gtItem.equals(itemLabel))
            setEditedRouteLabel(itemLabel.getTextValue());
    }


    @Override
    public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection gtSection, GroupedTableDataItem gtItem) {
        super.OnGroupedTableDataSectionItemDelete(gtSection, gtItem);

        // Only rows that carry a point are handled; the label and detail rows carry none.
        if ( (gtItem.userData != null) && (gtItem.userData.getClass().equals(EvledexPoint.class)) ) {
            EvledexPoint dataPoint = (EvledexPoint) gtItem.userData;
            // The point leaves the working list at once; the file changes only when Save runs
            // doSaveChanges.
            dataPoints.remove(dataPoint);

            // Adapt table view data to the changes
            refreshDataPoints();
            reloadData();
        }
    }


    @Override
    public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection gtSection, GroupedTableDataItem gtItem) {
        super.OnGroupedTableDataSectionItemCheckedChanged(gtSection, gtItem);

        if ( (gtItem.userData != null) && (gtItem.userData.getClass().equals(EvledexPoint.class)) ) {
            EvledexPoint dataPoint = (EvledexPoint) gtItem.userData;
            // Copies the row's state onto the point, because refreshDataPoints rebuilds rows from
            // the points' checked flags.
            dataPoint.checked = gtItem.mChecked;
        }
    }


    /**
     * Last point row the user tapped; Delete uses it when nothing is checked, and the map button
     * needs it.
     */
    private EvledexPoint selectedDataPoint = null;
    @Override
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection gtSection, GroupedTableDataItem gtItem) {
        super.OnGroupedTableDataSectionItemClick(gtSection, gtItem);

        // Reset first, so a tap outside the points section clears the selection.
        selectedDataPoint = null;

        if (gtSection != null)
            if (gtSection == secPoints)
            {
                if ( (gtItem.userData != null) && (gtItem.userData.getClass().equals(EvledexPoint.class)) ) {
                    selectedDataPoint = (EvledexPoint) gtItem.userData;
                }

            }

    }

    // =============================================================================================================



    private String getOriginalRouteLabel() {
        // This getter and the ones below all switch on sourceType: original values come from
        // loadedRoute or loadedData, edited ones from the cast clone.
        switch (sourceType) {
            case Route: return loadedRoute.label();
            case Data: return loadedData.label();
            default: return null;
        }
    }


    private String getEditedRouteLabel() {
        switch (sourceType) {
            case Route: return ((EvledexRecorderRoute) editedRoute).label();
            case Data: return ((EvledexRecorderData) editedRoute).label();
            default: return null;
        }
    }


    private void setEditedRouteLabel(String newLabel) {
        switch (sourceType) {
            case Route: ((EvledexRecorderRoute) editedRoute).setLabel(newLabel); break;
            case Data: ((EvledexRecorderData) editedRoute).setLabel(newLabel); break;
            default: break;
        }
    }


    private String getOriginalRouteRecordfile() {
        switch (sourceType) {
            case Route: return loadedRoute.recordFile;
            case Data: return loadedData.recordFile;
            default: return null;
        }
    }


    private String getOriginalRouteFilepath() {
        switch (sourceType) {
            case Route: return loadedRoute.filePath;
            case Data: return loadedData.filePath;
            default: return null;
        }
    }


    private Date getOriginalRouteRecordDate() {
        switch (sourceType) {
            case Route: return loadedRoute.recordDate;
            case Data: return loadedData.recordDate;
            default: return null;
        }
    }

    /**
     * Stored count from when the object was loaded, which isDirty and doSaveChanges compare with
     * the live dataPoints count.
     */
    private int getOriginalRouteNumOfPoints() {
        switch (sourceType) {
            case Route: return loadedRoute.numOfPoints;
            case Data: return loadedData.numOfPoints;
            default: return 0;
        }
    }


    private int getEditedRouteNumOfPoints() {
        switch (sourceType) {
            case Route: return ((EvledexRecorderRoute) editedRoute).numOfPoints;
            case Data: return ((EvledexRecorderData) editedRoute).numOfPoints;
            default: return 0;
        }
    }


    private boolean getOriginalRouteHasBeenUploaded() {
        switch (sourceType) {
            case Route: return loadedRoute.hasBeenUploaded;
            case Data: return loadedData.hasBeenUploaded;
            default: return false;
        }
    }


    private Date getOriginalRouteUploadDate() {
        switch (sourceType) {
            case Route: return loadedRoute.uploadDate;
            case Data: return loadedData.uploadDate;
            default: return null;
        }
    }


    private void doSaveChanges() {
        switch (sourceType) {
            case Route:
                // Only the label is copied from the clone back to the loaded route before it is
                // saved.
                loadedRoute.setLabel( getEditedRouteLabel() );
                loadedRoute.save();
                break;

            case Data:
                loadedData.setLabel( getEditedRouteLabel() );
                // A changed point count means points were deleted, so the file is rewritten with
                // the remaining points; otherwise only a plain save runs.
                if ( getOriginalRouteNumOfPoints() != dataPoints.count() )
                    loadedData.rewriteFileWithPoints(dataPoints);
                else
                    loadedData.save();
                break;

            default: break;
        }
    }

    // =============================================================================================================



    // Just to know how many checked
    private int getNumOfCheckedPoints() {
        int n = 0;
        // dataPoints is null for route traces, in which case the count is 0.
        if (dataPoints != null)
            for (EvledexPoint point: dataPoints) {
                if (point.checked)
                    n++;
            }
        return n;
    }


    // If all selected, unselect all. In other case, select all
    private void toggleCheckedPoints() {
        // For example, 3 of 5 checked gives 3 < 5, so all become checked; 5 of 5 gives false, so
        // all are cleared; an empty list changes nothing.
        boolean select = (getNumOfCheckedPoints() < dataPoints.count());
        for (EvledexPoint point: dataPoints) {
            point.checked = select;
        }
        // Adapt table view data to the changes
        refreshDataPoints();
        reloadData();
    }


    // Emails the data file, a Gold feature as the routes' email on the data list
    private void emailDataFile() {
        // Nothing is sent when this feature-limit check returns true.
        if (sbNaviApplication.featureLimits.onlyForGoldOrHigher(true, this))
            return;
        ArrayList<String> assets = new ArrayList<String>();
        // Attaches the file at the loaded data's path, with the edited label in the subject line.
        assets.add(loadedData.filePath);
        SbUtils.sendEmailWithMultipleAttachments(this, null, null, null, String.format("evledex data file: '%s'", getEditedRouteLabel()), "A evledex data file is attached", assets);
    }


    private void doDeleteCheckedPoints() {
        ArrayList<EvledexPoint> pointsToDelete = new ArrayList<EvledexPoint>();

        // Checked points take precedence; the tapped point is deleted only when none are checked.
        if (getNumOfCheckedPoints() == 0) {
            // If no point checked, then try to delete the selected point!!
            if (selectedDataPoint != null)
                pointsToDelete.add(selectedDataPoint);
        } else
            for (EvledexPoint point: dataPoints) {
                if (point.checked) {
                    pointsToDelete.add(point);
                }
            }

        // Points are gathered first and removed in a second loop, so dataPoints is not changed
        // while it is being iterated.
        for (EvledexPoint point: pointsToDelete) {
            dataPoints.remove(point);
            // Drops the selection if its point was deleted, so the map button cannot use a removed
            // point.
            if (point == selectedDataPoint)
                selectedDataPoint = null;
        }
        pointsToDelete.clear();

        // Adapt table view data to the changes
        refreshDataPoints();
        reloadData();
    }


    private void deleteCheckedPoints() {
        String question;
        // Counts checked points and, when none are checked but a point is selected, counts the
        // selection as one, matching what doDeleteCheckedPoints will remove.
        int n = getNumOfCheckedPoints();

        // If no point checked, then try to delete the selected point!!
        if ( (n == 0) && (selectedDataPoint != null) )
            n = 1;

        if (n > 0) {
            // For example, 4 checked points give the plural question with 4; a single checked or
            // selected point gives the singular one.
            if (n > 1)
                question = String.format("Are you sure you want to delete the %d checked points?",
                        n);
            else
                question = String.format("Are you sure you want to delete this checked point?");

            // Alert ID 100 makes alertDialogFinished run doDeleteCheckedPoints on the positive
            // button.
            sbNaviApplication.showAlertBox(this,
                    question,
                    "Confirmation",
                    "Delete", "Cancel", null,
                    false, null, this, 100);
        }
        else
            Toast.makeText(self, "Please select one or more points first", Toast.LENGTH_SHORT).show();
    }



    private void showOnMapSelectedPoint() {
        if (selectedDataPoint != null) {
            // The action and coordinates go into the result so the caller can show this point on
            // the map.
            resultData.putExtra("action", "showOnMap");
            resultData.putExtra("selectedPointLat", selectedDataPoint.location.getLatitude());
            resultData.putExtra("selectedPointLon", selectedDataPoint.location.getLongitude());

            // Exit as if pressed on the right button
            outAnimation = R.anim.push_out_to_bottom;
            // Calls the parent's right button directly, so the screen closes with the bottom exit
            // animation and this class's save step is skipped.
            super.rightButtonPressed();

        }
        else
            Toast.makeText(self, "Please select a point first", Toast.LENGTH_SHORT).show();
    }



}
