/*
 * Looks up products by barcode. The camera scanner runs between onResume and onPause. A code
 * decoded by the scanner, or typed into the manual entry dialog, goes to handleProductCode, which
 * shows a progress dialog and requests a product scan. onNetworkEvent dismisses that dialog. For
 * GET_PRODUCT_SCAN it either opens ProductActivity with the first match or shows a no-product
 * message dialog. A network error shows a toast and restarts the camera, and mProductCode keeps
 * the last code so a failed lookup can be logged against it.
 */
package com.obvador.app.platform.view.scan;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.Result;
import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.common.MessageDialogFragment;
import com.obvador.app.platform.view.product.ProductActivity;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanActivity extends BaseActivity implements ZXingScannerView.ResultHandler, ManualScanDialogFragment.ManualScanDialogListener, MessageDialogFragment.MessageDialogListener {

    private Button                  mManualScan;
    private ZXingScannerView        mScannerView;
    private ProgressDialog          mProgressDialog;
    /**
     * The last submitted code. It is set before the request, so a no-match result can log which
     * code failed.
     */
    private String                  mProductCode;

    public static final String      SCAN_RESULT_KEY = "scan_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan);

        ActionBar actionBar = getActionBar();
        new ActionBarHelper().setHomeButton(actionBar, getString(R.string.title_activity_scan));

        mScannerView = (ZXingScannerView) findViewById(R.id.activity_scan_scanner_view);

        mManualScan = (Button) findViewById(R.id.activity_scan_manually);
        mManualScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DialogFragment dialog = new ManualScanDialogFragment();
                dialog.show(getFragmentManager(), "ManualScan");

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The decoded text is stored as well as passed on, so the later failure log uses this same
        // code.
        mProductCode = rawResult.getText();

        PoqTracker.getProvider().logAnalyticsEvent("Scan", "Barcode", mProductCode);

        handleProductCode(rawResult.getText());
    }

    /**
     * This callback carries a typed code. It takes the same path as a camera scan and differs only
     * in the analytics label.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String manualProductCode) {
        mProductCode = manualProductCode;

        PoqTracker.getProvider().logAnalyticsEvent("Scan", "Manual code", mProductCode);

        handleProductCode(manualProductCode);
    }

    /**
     * Stopping and then starting the camera restarts the preview after a dialog is accepted. The
     * scanner dropped its handler when it reported the code, so it is registered again and scanning
     * can continue.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        mScannerView.setResultHandler(this);
        mScannerView.stopCamera();
        mScannerView.startCamera();
    }

    /**
     * Nothing happens on cancel, and scanning is not restarted here.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object result) {

        // The progress dialog is dismissed for every event, including ones that neither branch
        // below handles.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // An error shows a toast and restarts scanning as the no-product dialog's OK does. No
        // no-product dialog follows, because the event is not GET_PRODUCT_SCAN.
        if (event == NetworkEvent.ERROR) {
            Toast.makeText(this, getString(R.string.app_api_load_error), Toast.LENGTH_SHORT).show();
            // Passing null is fine because the one-argument callback never reads its dialog
            // argument.
            onDialogPositiveClick(null);
        }

        if (event == NetworkEvent.GET_PRODUCT_SCAN) {
            // The result is cast to a product list. It must be non-null, because
            // handleProductScanResult reads its size.
            handleProductScanResult((ArrayList<Product>)result);
        }
    }

    public void handleProductScanResult(ArrayList<Product> products) {

        // When there is a match, the phone vibrates and ProductActivity opens with the first
        // product under the extra key "product". The camera is not restarted here; onResume starts
        // it again when the user returns.
        if (products.size() > 0) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 500 milliseconds
            v.vibrate(500);

            // Only the first match is shown.
            Product scannedProduct = products.get(0);

            PoqTracker.getProvider().logAnalyticsEvent("Scan", "ProductID", String.valueOf(scannedProduct.id), "Product Name", scannedProduct.title);

            Intent iProduct = new Intent(this, ProductActivity.class);
            iProduct.putExtra("product", scannedProduct);
            startActivity(iProduct);

        } else {
            PoqTracker.getProvider().logAnalyticsEvent("Scan", "Failed code", mProductCode);

            // Shown instead of navigating, so the user stays on the scanner screen.
            DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.title_scan_no_product), getString(R.string.message_scan_no_product), getString(R.string.action_ok));

            // Show the dialog
            dialog.show(getFragmentManager(), "ScanNoResultMessageDialog");


        }

    }

    /**
     * The progress dialog is stored so onNetworkEvent can dismiss it. execute() sends the lookup,
     * and its answer arrives there.
     */
    private void handleProductCode(String productCode) {

        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.action_loading));
        getService().getProductScan(productCode).execute();
    }

}
