/*
 * Drives the scan screen through its result handler and its manual entry dialog, and checks which
 * product screen each code opens. openScan starts the activity. scan pulls the handler out of the
 * scanner view by reflection and feeds it a result. scannedProduct reads the product that the next
 * started intent carries. Each test opens the screen, scans, then checks the next intent, dialog
 * or toast. Unknown codes and failed lookups must leave scanning working, which a second scan then
 * proves.
 */
package com.obvador.app.platform.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.view.product.ProductActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The scan screen against the shop stand-in. The camera is a device: a read code is handed on as
 * the scanner does, which takes its handler back and stops the preview before reporting.
 */
public class ScanActivityTest extends ScreenTestBase {

    private static ScanActivity openScan() {
        return start(ScanActivity.class, new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class));
    }

    private static void scan(ScanActivity activity, String code) {
        ZXingScannerView scanner = (ZXingScannerView) activity.findViewById(R.id.activity_scan_scanner_view);
        // Reads the view's private mResultHandler field by reflection; the assertion below fails
        // the test at once if the activity registered no handler.
        ZXingScannerView.ResultHandler handler = ReflectionHelpers.getField(scanner, "mResultHandler");
        assertNotNull("the scanner reports to nobody", handler);
        // The handler is detached before it is called, so the next scan() call's not-null check
        // proves that the activity registered itself again after handling this result.
        scanner.setResultHandler(null);
        scanner.stopCameraPreview();
        handler.handleResult(new Result(code, null, null, BarcodeFormat.EAN_13));
    }

    private static String scannedProduct(ScanActivity activity) throws InterruptedException {
        Intent product = nextStarted(activity);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // The product travels whole as a serializable extra under the key product; only its
        // externalID is compared.
        return ((Product) product.getSerializableExtra("product")).externalID;
    }

    @Test
    public void scannedOrTypedCodeOpensItsProduct() throws Exception {
        ScanActivity activity = openScan();
        scan(activity, "5012340010125");
        assertEquals("AL-101", scannedProduct(activity));

        activity.findViewById(R.id.activity_scan_manually).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog typed = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ManualScan")).getDialog();
        ((EditText) shadowOf(typed).getView()).setText(" CO-103 ");
        // The typed text has spaces on both sides, so expecting CO-103 shows that the code is
        // trimmed before the lookup.
        typed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("CO-103", scannedProduct(activity));
    }

    @Test
    public void codeOfNoProductShowsTheDialogAndScanningGoesOn() throws Exception {
        ScanActivity activity = openScan();
        scan(activity, "0000000000000");
        DialogFragment noProduct = await(() -> (DialogFragment) activity.getFragmentManager().findFragmentByTag("ScanNoResultMessageDialog"));
        noProduct.getDialog().findViewById(R.id.fragment_message_dialog_ok_button).performClick();

        // This second scan, made after the dialog is dismissed, must still reach the activity;
        // LU-113-OS is expected to open the product whose externalID is LU-113.
        scan(activity, "LU-113-OS");
        assertEquals("LU-113", scannedProduct(activity));
    }

    @Test
    public void failedLookupLetsScanningGoOn() throws Exception {
        ScanActivity activity = openScan();
        // Pointing api.endpoint at a path under /missing makes the lookup fail. The finally block
        // restores it, so the retry below and later tests use the working endpoint.
        System.setProperty("api.endpoint", sServer.getEndpoint() + "/missing");
        try {
            scan(activity, "5012340010125");
            // The failure shows only as the load-error string becoming the latest toast, so the
            // test waits for that.
            await(() -> activity.getString(R.string.app_api_load_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("api.endpoint", sServer.getEndpoint());
        }
        scan(activity, "5012340010125");
        assertEquals("AL-101", scannedProduct(activity));
    }
}
