/*
 * A full-screen image pager that works in one of two modes chosen by optType. When optType is 2,
 * the menu button toggles a per-image selection flag, with at most 9 images selected. Otherwise it
 * removes the current image from the list. exit() returns the result: the flag list in selection
 * mode, or else the remaining image paths. currentIndex follows the visible page through
 * onPageChanged and drives both the "position/total" title and the menu icon.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.fennera.peksunny.R;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.ui.util.VToast;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;

import java.text.MessageFormat;
import java.util.ArrayList;

public class ShareImagePagerActivity extends AbsImagePagerActivity {
	/** 当前图片位置 */
    protected int currentIndex = 0;
    /**
     * When false, the toggle button is hidden while the first page is shown.
     */
    protected boolean firstImgSelected = true;
    /**
     * One entry per image, 1 for selected and 0 for not, read from the "imgs_selected_extr" extra
     * and returned under the same key.
     */
    protected ArrayList<Integer> selectedFlags;
    private MenuItem menuItem;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The additions run left to right before the concatenation, so the first page of 5 images
		// shows "1/5", not "01/5".
		updateActionBar(currentIndex+1+"/"+imageUrls.size());
		findViewById(R.id.img_ctrl_menu).setVisibility(View.GONE);
		// Loaded only while still null; onPageChanged holds the same guard, so the extras are read
		// once whichever runs first.
		if(optType == 2 && selectedFlags == null){
		   selectedFlags = this.getIntent().getExtras().getIntegerArrayList("imgs_selected_extr");
		   firstImgSelected=this.getIntent().getExtras().getBoolean("first_img_select",true);
		}
		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_share_imgs_del, menu);
        menuItem = menu.findItem(R.id.action_share_img_del);
        if(optType == 2){
	        menuItem.setIcon(selectedFlags.get(currentIndex) == 0 ? R.drawable.comm_img_actionbar_checkall_not_nor : R.drawable.comm_img_actionbar_checkall_nor);
	        if(currentIndex == 0){
	        	menuItem.setVisible(firstImgSelected);
	        }
        }
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			exit();
			break;
		case R.id.action_share_img_del:
			if(optType == 2){
				
				// Turning a flag on first counts the selected entries; with 9 already selected it
				// shows a toast, and break leaves the flags and icon unchanged.
				boolean selected = selectedFlags.get(currentIndex) == 1;
				if(selectedFlags.get(currentIndex) == 0){
					int count = 0;
					for(Integer i:selectedFlags){
						if(i == 1){
							count++;
						}
					}
					if(count >= 9){
						VToast.makeShort(MessageFormat.format(getString(R.string.svr_sync_max_img), 9));
						break;
					}
				}
				selectedFlags.set(currentIndex, selected ? 0 : 1);
				menuItem.setIcon(selected ? R.drawable.comm_img_actionbar_checkall_not_nor : R.drawable.comm_img_actionbar_checkall_nor);
			}else{
				deleteOneImg();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * currentIndex is left as it is after the removal, e.g. removing index 1 of 3 leaves 2 images
	 * and the title "2/2"; removing the last image ends the screen with an empty list.
	 */
	private void deleteOneImg(){
		imageUrls.remove(currentIndex);
		if(imageUrls.size() > 0){
			pager.getAdapter().notifyDataSetChanged();
			updateActionBar(currentIndex+1+"/"+imageUrls.size());
		}else{
			exit();
		}
		
	}
	
	/**
	 * Selection mode returns only the flags; other modes return only the remaining paths, both
	 * with RESULT_OK.
	 */
	private void exit(){
		Intent intent = new Intent();
		if(optType == 2){
			intent.putIntegerArrayListExtra("imgs_selected_extr", selectedFlags);
		}else{
			intent.putStringArrayListExtra("imgs_extr", imageUrls);
		}
        setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Sets the result before the default back handling runs.
		exit();
		super.onBackPressed();
	}

	@Override
	protected void loadPhoto(String filePath, PhotoView photoView) {
		DisplayMetrics metrics = displayMetrics;
		// Loads a thumbnail scaled to the display size from the base class's displayMetrics
		// instead of the full-size image.
		photoView.bindPhoto(ImgUtils.getImageThumbnail(filePath, metrics.widthPixels, metrics.heightPixels, false));
	}

	 @Override
	    protected void onPageChanged(int position) {
			super.onPageChanged(position);
			if(optType == 2){
				if(selectedFlags == null){
					selectedFlags = this.getIntent().getExtras().getIntegerArrayList("imgs_selected_extr");
					firstImgSelected=this.getIntent().getExtras().getBoolean("first_img_select",true);
				}
				currentIndex = position;
				updateActionBar(currentIndex+1+"/"+imageUrls.size());
				if(menuItem != null){
					menuItem.setIcon(selectedFlags.get(currentIndex) == 0 ? R.drawable.comm_img_actionbar_checkall_not_nor : R.drawable.comm_img_actionbar_checkall_nor);
					if(currentIndex == 0){
						menuItem.setVisible(firstImgSelected);
				    }
					else{
						menuItem.setVisible(true);
					}
				}
			}else{
				currentIndex = position;
				updateActionBar(currentIndex+1+"/"+imageUrls.size());
			}
	    }
}
