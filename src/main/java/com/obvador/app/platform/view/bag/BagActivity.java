package com.obvador.app.platform.view.bag;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.BagItem;
import com.obvador.app.platform.model.Order;
import com.obvador.app.platform.model.OrderItem;
import com.obvador.app.platform.model.OrderResponse;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.BagHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.checkout.CheckoutActivity;
import com.obvador.app.platform.view.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity showing the items in the shopping bag. 
 */

public class BagActivity extends BaseActivity implements BagItemView.BagItemUpdateListener {

	/* BEGIN: Activity instance members */ 
	private ImageButton 	mClearItems;
	private Button 			mCheckout;
	private TextView 		mTotalText;
	private TextView 		mTotalTextLabel;
	private TextView 		mTotalItems;
	
	private Button			mShopNow;
	private LinearLayout 	mEmptyBagView;
	private LinearLayout 	mTopMenu;
	
	/**
	 * Sum shown to the user, excluding items marked for deletion. Recomputed by updateTotal.
	 */
	private float	 		mBagTotal;
	
	private Order 			mOrder;
	//this is the view used by the ListView to show the list of  items in the bag
	private ListView 		mItemList;
	// the adapter used to fill data from the array to the ListView
	private BagListAdapter 	mItemListAdapter;
	//the array that stores the items in the bag
	private List<BagItem> 	mItems;
	
	//the time in miliseconds the undo button is displayed
	private final int 		mUndoDuration = 10000;
	/* END: Activity instance members */ 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* BEGIN: Animate Activity Transition */
		overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
		/* END: Animate Activity Transition */
		
		setContentView(R.layout.activity_bag);

		/* BEGIN: Add Home Button to the ActionBar */
        ActionBar actionBar = getActionBar();
        if( actionBar != null ){
        	new ActionBarHelper().setHomeButton(actionBar, 
        			this.getString(R.string.title_activity_bag));
        }
        /* END: Add Home Button to the ActionBar */
        
        /* Bind controls to viewable elements */
        // the view used by the ListView to show the list of bag items
        this.mItemList = (ListView) findViewById(R.id.activity_bag_item_list);
        this.mClearItems = (ImageButton) findViewById(R.id.activity_bag_clear_items);
		this.mTotalText = (TextView) findViewById(R.id.activity_bag_total);
		this.mTotalTextLabel = (TextView) findViewById(R.id.activity_bag_total_items_label);
		this.mTotalItems = (TextView) findViewById(R.id.activity_bag_total_items);
		this.mEmptyBagView = (LinearLayout) findViewById(R.id.activity_bag_empty);
		this.mShopNow = (Button) findViewById(R.id.activity_bag_shop_now);
		this.mTopMenu = (LinearLayout) findViewById(R.id.activity_bag_top_menu);
		this.mCheckout = (Button) findViewById(R.id.activity_bag_checkout);
        /* BEGIN: Instantiates Class Members */
        displayBagItems();
        /* END: Instantiates Class Members */
        
        /* BEGIN: Clear Items Button onClick Listener */
        mClearItems.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            
            	AlertDialog.Builder builder = new AlertDialog.Builder(BagActivity.this);
                builder.setMessage(R.string.message_clear_items_confirmation)
                       .setPositiveButton(R.string.action_yes, 
                    		   new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   // User clicked OK button
                            	   boolean success = new BagHelper(BagActivity.this.getBaseContext()).clearProducts();
                            	   // The list and totals are reset only when storage reports the
                            	   // clear succeeded.
                            	   if (success){
                            		   //resets items list
                                       mItems =  new ArrayList<BagItem>();                                       
                                       mItemListAdapter.setItems(mItems);
                            		   //update total
                            		   updateTotal();
                            	   }
                               }
                           })
                       .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                    	   /* BEGIN: Cancel Button Listener */
                           public void onClick(DialogInterface dialog, int id) {
                               // User cancelled the dialog
                           }
                           /* END: Cancel Button Listener */
                       });
                AlertDialog dialog = builder.create();
                dialog.show();                       
        	}
        });
        /* END: Clear Items Button onClick Listener */
       
        /* BEGIN: Shop Now Button onClick Listener */
        mShopNow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BagActivity.this, MainActivity.class);
				// Clears the task so the main screen starts fresh with nothing behind it.
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
						   	     Intent.FLAG_ACTIVITY_CLEAR_TASK);
				BagActivity.this.startActivity( intent );
			}
		});
        /* END: Shop Now Button onClick Listener */
        
        /* BEGIN: Checkout Button onClick Listener */
        mCheckout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Pending swipe deletions are saved first so they are not ordered. Items are then
				// re-read from storage rather than taken from mItems.
				removeItemsMarkedForDeletion();
				
				final List<BagItem> items = new BagHelper(BagActivity.this).getBagItems();
				if(items.size() == 0)
					return;
				
				float total = 0;
				// kept in order to be able to associate the resulted url to the order after it is posted
				mOrder = new Order();
				mOrder.platform = "Android";
				mOrder.orderItems = new ArrayList<OrderItem>();
				for( BagItem item : items ){				
					float effectivePrice = 0;
					// The special price applies only when it is positive and below the regular
					// price. For example, price 20 and specialPrice 15 give 15, while specialPrice
					// 25 or 0 gives 20.
					if (item.product.specialPrice > 0 && item.product.price > item.product.specialPrice) {						
						effectivePrice = item.product.specialPrice;
					} else {
						effectivePrice += item.product.price;
					}

					total += item.count * effectivePrice;

					OrderItem orderItem = new OrderItem();
					orderItem.productID = item.product.id;						
                    orderItem.externalID = item.product.externalID;
					orderItem.size = item.size;
					orderItem.quantity = item.count;
					orderItem.productTitle = item.product.title;
					orderItem.price = effectivePrice;
					orderItem.productSizeID = item.sizeId;
					orderItem.sku = item.sku;					
					mOrder.orderItems.add(orderItem);
				}
				mOrder.totalPrice = total;
				getService().postOrder(mOrder).execute();
				
				// Logs mBagTotal, formatted to two decimals, not the local total computed above.
				PoqTracker.getProvider().logAnalyticsEvent(
						"Secure Checkout", "Checkout Price",
						String.format("%.2f", mBagTotal));		
			}

		});
        
        /* END: Checkout Button Listener */
        
        PoqTracker.getProvider().logAnalyticsEvent("Bag Screen", "", "");
	}
	
	/**
	 * Schedules removal of a swiped item after the undo window of mUndoDuration (10000 ms). The
	 * same runnable is handed to the view, and it does nothing unless the item is still marked
	 * when it runs.
	 */
	private void markItemForDelete(final BagItemView bagItemView, final BagItem bagItem) {
		bagItemView.clearSwipeDeleteAction();
		
		final Runnable deleteAction = new Runnable() {
			
			@Override
			public void run() {
				
				// An undo or removeItemsMarkedForDeletion clears this flag first, so a later run
				// of the delayed action leaves the item alone.
				if (bagItem.markedForDeletion) {					
					final int animTime = BagActivity.this.getResources().getInteger(android.R.integer.config_shortAnimTime);

					// Collapses the row from its current height to 0 over the platform's short
					// animation time, then deletes the item when the animation ends.
					final ValueAnimator anim = ValueAnimator.ofInt(bagItemView.getHeight(), 0).setDuration(animTime);
					final ViewGroup.LayoutParams lp = bagItemView.getLayoutParams();

					anim.setInterpolator(new LinearInterpolator());
					
					anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							lp.height = (Integer) anim.getAnimatedValue();
							bagItemView.setLayoutParams(lp);
						}
					});
					
					anim.addListener(new AnimatorListenerAdapter() {
						
						@Override
						public void onAnimationEnd(Animator animation) {
							// Resets the flag and stored height before removal, so the same item
							// object is not treated as pending again.
							bagItem.markedForDeletion = false;
							bagItem.originalItemHeight = 0;
							new BagHelper(BagActivity.this).removeProduct(bagItem);
							// Removes by equals, then refreshes the adapter and totals so the
							// collapsed row disappears and the totals no longer count it.
							BagActivity.this.mItems.remove(bagItem);
							mItemListAdapter.setItems(mItems);
							BagActivity.this.updateTotal();					
						}
						
					});
											
					anim.start();
				}
			}
			
		};
		bagItemView.setSwipeDeleteAction(deleteAction);
		
		bagItemView.postDelayed(deleteAction, mUndoDuration);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from storage so changes made on other screens are shown.
		mItems = new BagHelper(getBaseContext()).getBagItems();
		Log.i(
				"Bag onResume",
				"Bag OnResume Items: " + mItems.size()
				);
		mItemListAdapter.setItems(mItems);
		updateTotal();
	}

	/* BEGIN: Displays bag items */ 
	private void displayBagItems() {
		mItems = new BagHelper(BagActivity.this).getBagItems();				
		mItemListAdapter = new BagListAdapter(this, mItems);
		mItemList.setAdapter(mItemListAdapter);
		updateTotal();
	}
	/* END: Displays bag items */ 
	
	
	@Override
	protected void onNetworkEvent( NetworkEvent event, Object response ) {
		if( event == NetworkEvent.ERROR )
    		Toast.makeText(this, getString(R.string.app_api_load_error), Toast.LENGTH_SHORT).show();
		// mOrder is the order built by the last checkout click. The response message is passed on
		// as the checkout URL under "UrlKey".
		if( event == NetworkEvent.POST_ORDER ){
			
			final String stringURL = ((OrderResponse) response).message;
			mOrder.orderKey = ((OrderResponse) response).key;			
			
			Intent intent = new Intent(this, CheckoutActivity.class);
			intent.putExtra("UrlKey", stringURL);
			intent.putExtra("OrderKey", mOrder);
			
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
         
        switch (item.getItemId())
        {
            /* BEGIN: Do something when Home button is pressed */
            case android.R.id.home:
                // Saves pending swipe deletions before leaving by the home button.
                removeItemsMarkedForDeletion();
                updateTotal();
                break;
            /* END: Do something when Home button is pressed */
        }
        
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	public void onBackPressed() {
		// Saves pending swipe deletions before the activity is left.
		removeItemsMarkedForDeletion();
		updateTotal();
		super.onBackPressed();
	}
	
	/**
	 * Deletes marked items from storage at once, then reloads mItems from storage so the list and
	 * updateTotal no longer show them. Clearing the flag makes their pending delayed actions no-ops.
	 */
	private void removeItemsMarkedForDeletion(){
		for(BagItem item : mItems) {
			if (item.markedForDeletion) {
				item.markedForDeletion = false;
				item.originalItemHeight = 0;
			    new BagHelper(this).removeProduct(item);
			}
		}
		mItems = new BagHelper(this).getBagItems();
		mItemListAdapter.setItems(mItems);
	}
	
	/* BEGIN: Updates and formats the Bag total value */	
	private void updateTotal() 
	{
		mBagTotal = 0;
		int totalItems = 0;
		for( BagItem item : mItems )
			if (!item.markedForDeletion) {
                totalItems += item.count;
				// Same price rule as checkout. For example, price 20, specialPrice 15 and count 2
				// add 30 to the total.
				if ( item.product.specialPrice > 0 &&
                     item.product.price > item.product.specialPrice ) {
					mBagTotal += item.product.specialPrice * item.count;
				} else {
					mBagTotal += item.product.price * item.count;
				}
			}

		mTotalText.setText( 
			String.format( this.getString( 
					R.string.product_thumbnail_price), mBagTotal	
				)
		);

		updateTotalItems(totalItems);

		// Uses the list size, so a bag whose only items are marked still shows the list rather
		// than the empty view.
		if(mItems.size() == 0)
		{
			mEmptyBagView.setVisibility(View.VISIBLE);
			mShopNow.setVisibility(View.VISIBLE);
			mCheckout.setVisibility(View.GONE);				
			mTopMenu.setVisibility(View.GONE);
			mItemList.setVisibility(View.GONE);
		}
		else
		{
			mEmptyBagView.setVisibility(View.GONE);
			mShopNow.setVisibility(View.GONE);
			mCheckout.setVisibility(View.VISIBLE);
			mTopMenu.setVisibility(View.VISIBLE);
			mItemList.setVisibility(View.VISIBLE);
		}
	}
	/* END: Updates and formats the Bag total value */	
	
	/* BEGIN: Updates and formats the Bag total number of items */
	private void updateTotalItems(int totalItemCount) 
	{
		mTotalItems.setText(String.format(getString(R.string.title_in_your_bag_format), totalItemCount));
		
		// A count of 0 also takes the plural label.
		if(totalItemCount == 0 || totalItemCount > 1)
			mTotalTextLabel.setText("ITEMS");
		else
			mTotalTextLabel.setText("ITEM");
	}
	/* END: Updates and formats the Bag total number of items */

	/* BEGIN: Update item quantity */
	@Override
	public void onQuantityUpdate(BagItem updatedItem, int count) {
		Log.i(
				"BagActivity",
				"Item updated:" + updatedItem.product.title + " from " + String.valueOf(updatedItem.count) + " to " + String.valueOf(count)
				);
		// indexOf depends on BagItem equality. The whole stored bag is then rewritten so storage
		// matches mItems.
		mItems.get(mItems.indexOf(updatedItem)).count = count;
		new BagHelper(getBaseContext()).clearProducts();
		new BagHelper(getBaseContext()).addProduct(mItems);
		updateTotal();
	}
	/* END: Update item quantity */

	/* BEGIN: Delete item from bag */
	@Override
	public void onItemDelete(final BagItemView deletedItemView) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BagActivity.this);
        builder.setMessage( 
        		String.format(
        				getString(R.string.message_clear_item),
        				deletedItemView.getItem().product.title
        		))
               .setPositiveButton(R.string.action_yes, 
            		   new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                    	   Log.i(
                    			   "BagActivity",
                    			   "Item deleted:" + deletedItemView.getItem().product.title
                    	   );
                    	   new BagHelper(BagActivity.this.getBaseContext()).removeProduct(deletedItemView.getItem());
                    	   // update items display
                    	   mItems = new BagHelper(BagActivity.this.getBaseContext()).getBagItems();
                    	   mItemListAdapter.setItems(mItems);
                    	   updateTotal();
                       }
                   })
               .setNegativeButton(R.string.action_no, 
            		   new DialogInterface.OnClickListener() {
            			   /* BEGIN: Cancel Button Listener */
                       public void onClick(DialogInterface dialog, int id) {
                           // User cancelled the dialog
                       }
                       /* END: Cancel Button Listener */
                   });
        AlertDialog dialog = builder.create();
        dialog.show();   
	}
	/* END: Delete item from bag */

	/* BEGIN: Undo item delete */
	@Override
	public void onItemUndoDelete(BagItem item) {
		// Only rows currently attached to the list are searched. An item scrolled out of view is
		// not restored here.
		for (int i = 0; i < mItemList.getChildCount(); i++) {
			View v = mItemList.getChildAt(i);
			if (v instanceof BagItemView) {

				final BagItemView bagItemView = (BagItemView) v;
				// Matches by object identity, not equals, because the view holds the same BagItem
				// instance as mItems.
				if (bagItemView.getItem() == item) {
					final int animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

					// Grows the row back from its current height to the height saved when it was
					// marked.
					final ValueAnimator anim = ValueAnimator.ofInt(bagItemView.getHeight(), item.originalItemHeight).setDuration(animTime);
					final ViewGroup.LayoutParams lp = bagItemView.getLayoutParams();

					anim.setInterpolator(new LinearInterpolator());
					
					// Cleared before the animation starts so a pending delete action that fires
					// meanwhile skips this item.
					item.markedForDeletion = false;
					bagItemView.reinit();
					
					anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							lp.height = (Integer) anim.getAnimatedValue();
							bagItemView.setLayoutParams(lp);
						}
					});
					
					anim.addListener(new AnimatorListenerAdapter() {
						
						@Override
						public void onAnimationEnd(Animator animation) {
							updateTotal();
						}
					});
					anim.start();
				}
				
			}
		}
	}
	/* END: Undo item delete */

}
