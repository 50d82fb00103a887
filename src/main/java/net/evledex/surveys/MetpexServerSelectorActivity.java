/*
 * Lets the user pick a survey server, then one of its campaigns, and returns the choice to the
 * caller. The server rows come from the shared local server list, filtered by user settings.
 * Choosing a server marks it and starts loading that server's campaigns. When loading finishes, a
 * callback rebuilds the campaigns section as a placeholder, an empty notice or one row per
 * campaign. Tapping a campaign puts the server ID and campaign key and name into the result and
 * closes the screen through the right-button path.
 */
package net.evledex.surveys;

import android.os.Bundle;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;

public class MetpexServerSelectorActivity extends TableViewActivity implements MetpexCampaignsCollectionListener {
	private GroupedTableDataSection secServers;
	private GroupedTableDataSection secCampaigns;
	
	/**
	 * The selected row and its server change together in serverItemPressed; refreshData puts the
	 * check mark on this row.
	 */
	private GroupedTableDataItem selectedServerItem = null;
	private MetpexServer selectedServer = null;
	/**
	 * Reused for every selected server; it is cleared before each load, so only the latest
	 * server's campaigns are listed.
	 */
	private MetpexCampaignsCollection selectedServerCampaigns = new MetpexCampaignsCollection();
	
	/**
	 * True from the start of a load until the finish callback; refreshData shows the fetching text
	 * while it is set.
	 */
	private boolean fetchingCampaigns = false;

	// public variables to store results
	public String selectedServerID = null;
	/**
	 * Set only when a campaign row is tapped, just before the result is returned.
	 */
	public String selectedCampaignKey = null;
	public String selectedCampaignName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setButtonLeftText(R.string.metpex_button_cancel);
		this.setButtonRightVisible(false);
		setMainTitle(R.string.title_activity_metpex_server_selector);
		
		// Shared list loaded from the local file when MetpexServersCDS is first used.
		MetpexServersCDS servers = MetpexServersCDS.localServers;
		
		this.secServers = this.tableData.addSection(
				R.string.metpex_serverselector_servers_header,
				R.string.metpex_serverselector_servers_footer,
			GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		
		for (MetpexServer server: servers) {
			// Servers not enabled in the user settings get no row.
			if(!UserSettings.getMetpexSelectedServer(server.ID)) continue;
			
			GroupedTableDataItem item = this.secServers.
				addSimpeItem(String.format("%s", server.Name),
						String.format("%s (Language: %s)", server.Country, server.Language), 0, true);
			item.rightImageRes = 0;
			// The click handler uses the class of userData to tell server rows from campaign rows.
			item.userData = server;
		}
		
		// automatically preselect the first and only server
		if (this.secServers.count()==1) {
			GroupedTableDataItem item = this.secServers.itemAt(0);
			this.serverItemPressed(item);
		}
		
		this.secCampaigns = this.tableData.addSection(
				R.string.metpex_serverselector_campaigns_header,
				R.string.metpex_serverselector_campaigns_footer,
			GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

		// Routes the end of each campaign load to metpexCampaignsCollectionfinished.
		this.selectedServerCampaigns.delegate = this;
	}

	/**
	 * Rebuilds the campaigns section from scratch each time and does nothing until both sections
	 * exist.
	 */
	private void refreshData() {
		if (this.secServers == null) return;
		if (this.secCampaigns == null) return;
		
		this.secCampaigns.empty();
		
		// Clears every check mark first, so only the selected server shows one.
		for (GroupedTableDataItem item : this.secServers.mItemsList) {
			item.rightImageRes = 0;
		}
		
		if (this.selectedServer != null) {
			this.selectedServerItem.rightImageRes = R.drawable.check_mark_green;

			// add all campaigns to display
			if (this.fetchingCampaigns) {
				this.secCampaigns.addSimpeItem(R.string.metpex_servers_fetching_text, 0, 0, false);
			} else if (this.selectedServerCampaigns.count() == 0) {
				this.secCampaigns.addSimpeItem(R.string.metpex_servers_empty_text, 0, 0, false);
			} else {
				// add all simple items
				for (MetpexCampaign campaign : this.selectedServerCampaigns) {
					GroupedTableDataItem item = this.secCampaigns.addSimpeItem(campaign.Name, null, 0, false);
					item.userData = campaign;
					// Links the row and the campaign both ways: the click handler reads userData,
					// and the campaign keeps its row in tag.
					campaign.tag = item;
				}
			}
		}
		
		this.reloadData();
	}
	
	@Override
	public void metpexCampaignsCollectionfinished(MetpexCampaignsCollection sender, MetpexCampaignsCollectionDelegateFinishStatus Status) {
		this.fetchingCampaigns = false;
		this.refreshData();
	}
	
	void serverItemPressed(GroupedTableDataItem itemServer) {
		// Exact class match, so a subclass of MetpexServer is rejected.
		if (itemServer.userData.getClass() != MetpexServer.class) return;
		
		this.selectedServerItem = itemServer;
		
		this.selectedServer = (MetpexServer)itemServer.userData;

		// Clearing before the load keeps the previous server's campaigns from showing; the flag
		// makes refreshData show the fetching row.
		this.selectedServerCampaigns.clear();
		this.selectedServerCampaigns.loadFromServer(this.selectedServer.campaignsURI);
		this.fetchingCampaigns = true;

		this.refreshData(); // fetchingCampaigns=true
	}
	
	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(section, item);

		// Placeholder rows carry no userData, so tapping them does nothing.
		if (item.userData == null) {
			return;
		} else if (item.userData.getClass() == MetpexServer.class) {
			this.serverItemPressed(item);
		} else if (item.userData.getClass() == MetpexCampaign.class) {
			MetpexCampaign campaign = (MetpexCampaign)item.userData;
			// Campaign rows exist only after a server has been chosen, so selectedServer is set
			// here.
			this.selectedServerID = this.selectedServer.ID;
			this.selectedCampaignKey = campaign.Key;
			this.selectedCampaignName = campaign.Name;
			
			this.resultData.putExtra("selectedServerID", this.selectedServerID);
			this.resultData.putExtra("selectedCampaignKey", this.selectedCampaignKey);
			this.resultData.putExtra("selectedCampaignName", this.selectedCampaignName);
			
			// Closing is posted to the UI thread and runs the base class's right-button handling,
			// which returns resultData.
			this.runOnUiThread(new rightButtonPressedRunner());
		}
	}
	
	class rightButtonPressedRunner implements Runnable {
		@Override
		public void run() {
			MetpexServerSelectorActivity.this.rightButtonPressed();
		}
	}
}
