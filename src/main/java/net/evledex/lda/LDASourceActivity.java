/*
 * Shows the details of one LDA source and lets the user pick its active channel. The source comes
 * from ParametersPasser under the key that LDAMainActivity fills before starting this screen. A
 * radio section holds one row per channel, titled with that channel's available time. Save stores
 * the chosen index with setActiveChannel, and Cancel just leaves.
 */
package net.evledex.lda;

import android.os.Bundle;
import android.view.Menu;

import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;

/**
 * Activity to configure a single LDA source
 *<p>
 * At the moment only allow to set the active channel for the source.
 * Display information about the source.
 *
 */
public class LDASourceActivity extends TableViewActivity {

	GroupedTableDataSection sectionInfo;
	GroupedTableDataSection sectionChannels;

	LDAsource source = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		outAnimation = R.anim.push_out_to_right;
		
		// The key must match the one LDAMainActivity uses; the source is needed at once for the
		// title and info rows.
		source = (LDAsource) ParametersPasser.globalInstance().get("LDASourceActivity.source");

		setButtonLeftText("Cancel");
		setButtonRightText("Save");
		
		setMainTitle(source.name);

		sectionInfo = tableData.addSection("Source Information", "LDA source information", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		sectionInfo.addSimpeItem(source.name, "name", 0, false);
		sectionInfo.addSimpeItem(source.summary, "description", 0, false);
		sectionInfo.addSimpeItem(source.unitName, "unit", 0, false);
		sectionInfo.addSimpeItem(source.unitSymbol, "unit symbol", 0, false);
		
		sectionChannels = tableData.addSection("Available Channels", "select the data channel to show on the map", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
		// The radio selection starts at the source's current active channel.
		sectionChannels.setSelectedIndex(source.activeChannel());
		// Rows are added only when there are available times; the loop reads one time per channel
		// by channel index and shows it as day/month/year and 24-hour time.
		if ((source.availableTimes() != null) && (source.availableTimes().size() > 0)) {
			for (int c = 0; c < source.numOfChannels(); c++) {
				Date availtime = source.availableTimes().get(c);
				String title = SbUtils.dateString(availtime, "dd/MM/yyyy HH:mm");
				// Row order follows channel index, so the selected row index can go straight to
				// setActiveChannel on Save.
				sectionChannels.addRadioSelection(title, null, 0);
			}			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public void leftButtonPressed() {
		super.leftButtonPressed();
	}

	@Override
	public void rightButtonPressed() {
		// Store selected channel
		source.setActiveChannel(sectionChannels.getSelectedIndex());
		super.rightButtonPressed();
	}
}
