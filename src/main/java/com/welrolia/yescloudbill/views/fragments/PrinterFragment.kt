/*
 * Shows and edits printer settings for invoices, barcode labels, kitchen order formats and image
 * print timing. Every field is read from ConfigManager, and each pick is written back there at
 * once. onCreateView fills fields from stored config in setUpViews, then refreshData sets layout
 * visibility and dropdown adapters, and only then setListeners attaches handlers, so seeding the
 * texts and seek bars never triggers a write. Type and format picks rerun refreshData so dependent
 * layouts follow. Save buttons push the values to the server through ShopManager, and dataChanged
 * reruns refreshData.
 */
package com.welrolia.yescloudbill.views.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.RelativeLayout
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout
import com.welrolia.yescloudbill.Const
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.helpers.AlertHelper
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.ConfigManager
import com.welrolia.yescloudbill.managers.ShopManager
import com.welrolia.yescloudbill.managers.UserManager
import com.welrolia.yescloudbill.managers.print.format.FormatUtilBarcode
import com.welrolia.yescloudbill.managers.print.format.PrintFormatManager
import com.welrolia.yescloudbill.managers.print.type.BasePrinterManager
import com.welrolia.yescloudbill.managers.print.type.UsbPrinterManager
import com.welrolia.yescloudbill.managers.print.type.UsbPrinterManager.UsbPrinter
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.activities.PrintQueueActivity
import com.welrolia.yescloudbill.views.custom.WelroliaButton

/**
 * Every method looks its views up through mView, which is assigned only in onCreateView, so none
 * of them may run before the view has been inflated.
 */
class PrinterFragment : Fragment(), BaseManager.Listener {
    // ========================================================================
    // VIEWS
    // ========================================================================
    private lateinit var mView: View

    // ========================================================================
    // VARIABLES
    // ========================================================================
    private var mInvoicePrintFormats = arrayListOf<String>()
    /**
     * The dropdown position indexes this list, so its order must match the adapter built from it.
     * The strings are also compared literally in refreshData and in the invoice save handler.
     */
    private val mInvoicePrinterTypes = arrayListOf(
        "USB",
        "Network",
        "Bluetooth",
        "Sunmi",
        "PDF",
        "Whatsapp"
    )
    /**
     * "CUSTOM PRN" is compared as a literal in setUpViews and refreshData to show or hide the
     * custom PRN field.
     */
    private val mBarcodePrintFormats = arrayListOf(
        "38 X 25",
        "50 X 25",
        "38 X 25 ONE COLUMN",
        "50 X 25 ONE COLUMN",
        "CUSTOM PRN"
    )
    /**
     * Only these two values have a branch in the barcode part of refreshData.
     */
    private val mBarcodePrinterTypes = arrayListOf("USB", "Network")
    /**
     * Shared by the kitchen and consolidated KOT dropdowns, so a position means the same format in
     * both.
     */
    private val mKotPrintFormats = arrayListOf(
        "3 Inch",
        "3 Inch Image - English",
        "2 Inch",
        "2 Inch Sunmi",
        "3 Inch Sunmi",
        "3 Inch Invoice",
        "2 Inch Invoice",
        "3 Inch Image Invoice"
    )
    /**
     * Stays null until a refresh runs while a USB type is selected. It then keeps the last
     * non-null list, and the USB item clicks index into it.
     */
    private var mUsbPrinters: List<UsbPrinter?>? = null

    // ========================================================================
    // INITIALIZERS AND INITIALIZERS
    // ========================================================================
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView = inflater.inflate(R.layout.fragment_printer_manage, container, false)
        // setUpViews seeds the texts and seek bar progress before setListeners attaches the change
        // handlers, so seeding does not write those values back to ConfigManager.
        setUpViews()
        refreshData()
        setListeners()
        return mView
    }

    private fun setUpViews() {
        // Without the permission the editable fields are disabled and the save buttons hidden, so
        // shop-level settings can't be changed or sent to the server.
        if(! UserManager.isUserHaveShopUpdatePermission()) {
            hideShopUpdatePermission()
        }
        // Invoice
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrinterType)
            .setText(
                ConfigManager
                    .getPrinterTypeForInvoice()
            )
        // Shows PrintFormatManager.getSelectedPrintFormat(), the same value the invoice test print
        // reports, while a pick in this dropdown writes ConfigManager.printFormatForInvoice.
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrintFormat)
            .setText(PrintFormatManager.getSelectedPrintFormat())
        // Only the stored display name is shown here; the matching device id is written together
        // with it when an item is picked.
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceUsbPrinters)
            .setText(
                ConfigManager.selectedUsbPrinterNameForInvoice
            )
        mView.findViewById<AutoCompleteTextView>(R.id.etInvoiceNetworkIp).setText(
            ConfigManager.getNetworkInvoicePrinterIp()
        )
        // Barcode
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrinterType)
            .setText(
                ConfigManager
                    .getPrinterTypeForBarcode()
            )
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrintFormat)
            .setText(
                ConfigManager
                    .getPrintFormatForBarcode()
            )
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodeUsbPrinters)
            .setText(
                ConfigManager.selectedUsbPrinterNameForBarcode
            )
        mView.findViewById<AutoCompleteTextView>(R.id.etBarcodeNetworkIp).setText(
            ConfigManager.networkBarcodePrinterIp
        )
        mView.findViewById<AutoCompleteTextView>(R.id.etBarcodeCustomNote).setText(
            ConfigManager
                .barcodeCustomNote
        )

        // Print Formation Config
        mView.findViewById<AppCompatTextView>(R.id.tvSegmentHeight)
            .setText(ConfigManager.getImagePrintSegmentHeight().toString())
        mView.findViewById<AppCompatTextView>(R.id.tvSegmentSleepTime)
            .setText(ConfigManager.getImagePrintSegmentSleepTime().toString())
        mView.findViewById<AppCompatTextView>(R.id.tvPrintCuterDelay)
            .setText(ConfigManager.getPrinterCutDelay().toString())
        mView.findViewById<AppCompatTextView>(R.id.tvPrintCuterHeight)
            .setText(ConfigManager.getPrinterCutHeight().toString())
        // Segment height maps one to one onto the bar's progress.
        mView.findViewById<SeekBar>(R.id.sbSegmentHeight)
            .progress = ConfigManager.getImagePrintSegmentHeight()
        // Sleep time and cut delay seek bars are inverted: full bar means no wait
        mView.findViewById<SeekBar>(R.id.sbSegmentSleepTime).progress =
            mView.findViewById<SeekBar>(R.id.sbSegmentSleepTime).max - ConfigManager.getImagePrintSegmentSleepTime()
        // With a max of 100 and a stored cut delay of 30, the bar would start at 70. toInt() is
        // needed because the delay is stored as a Long.
        mView.findViewById<SeekBar>(R.id.sbPrintCuterDelay).progress =
            mView.findViewById<SeekBar>(R.id.sbPrintCuterDelay).max - ConfigManager.getPrinterCutDelay().toInt()
        // Cut height is not inverted, and is a Long converted for the Int progress.
        mView.findViewById<SeekBar>(R.id.sbPrintCuterHeight)
            .progress = ConfigManager.getPrinterCutHeight().toInt()

        // Kot Format
        if(ShopManager.isKotSubscriptionValid()) {
            mView.findViewById<CardView>(R.id.layoutKotFormat).visibility = View.VISIBLE
            mView.findViewById<AutoCompleteTextView>(R.id.selectKotPrintFormat)
                .setText(ConfigManager.printFormatForKitchenKot)
            mView.findViewById<AutoCompleteTextView>(R.id.selectConsolidatedKotPrintFormat)
                .setText(
                    ConfigManager.printFormatForConsolidatedKot)
        } else {
            mView.findViewById<CardView>(R.id.layoutKotFormat).visibility = View.GONE
        }

        // The custom PRN text field appears only for the "CUSTOM PRN" barcode format, and it is
        // filled from stored config only in that case.
        if(ConfigManager.getPrintFormatForBarcode() == "CUSTOM PRN") {
            mView.findViewById<TextInputLayout>(R.id.layoutCustomPrn).visibility = View.VISIBLE
            mView.findViewById<AutoCompleteTextView>(R.id.etCustomPrnFormat).setText(ConfigManager.printFormatCustomPrnForBarcode)
        } else {
            mView.findViewById<TextInputLayout>(R.id.layoutCustomPrn).visibility = View.GONE
        }
    }

    /**
     * Disables fields rather than hiding them, and hides all four save buttons. The USB printer
     * dropdowns, seek bars, test buttons and reload buttons are not touched here, so seek bar
     * changes still reach ConfigManager but are never sent to the server.
     */
    private fun hideShopUpdatePermission() {
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrinterType)
            .isEnabled = false
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrintFormat)
            .isEnabled = false
        mView.findViewById<AutoCompleteTextView>(R.id.etInvoiceNetworkIp).isEnabled =
            false
        // Barcode
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrinterType)
            .isEnabled = false
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrintFormat)
            .isEnabled = false
        mView.findViewById<AutoCompleteTextView>(R.id.etBarcodeNetworkIp).isEnabled =
            false
        // Barcode
        mView.findViewById<AutoCompleteTextView>(R.id.etBarcodeCustomNote).isEnabled =
            false

        mView.findViewById<AutoCompleteTextView>(R.id.selectKotPrintFormat).isEnabled = false
        mView.findViewById<AutoCompleteTextView>(R.id.selectConsolidatedKotPrintFormat)
            .isEnabled = false

        mView.findViewById<WelroliaButton>(R.id.btSaveInvoicePrinter).visibility = View.GONE
        mView.findViewById<WelroliaButton>(R.id.btSaveBarcodePrinter).visibility = View.GONE
        mView.findViewById<WelroliaButton>(R.id.btSaveKotFormat).visibility = View.GONE
        mView.findViewById<WelroliaButton>(R.id.btSavePrintConfig).visibility = View.GONE
    }

    /**
     * Each call replaces the click, item and seek bar handlers. Every handler reads mView at the
     * time it fires.
     */
    fun setListeners() {
        // Dropdown click
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrinterType)
            .setOnClickListener { mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrinterType).showDropDown() }
        // The chosen type is stored at once, before any save. refreshData then swaps the visible
        // layouts and replaces the invoice format list for that type.
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrinterType)
            .onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    ConfigManager
                        .printerTypeForInvoice = mInvoicePrinterTypes[position]
                    refreshData()
                }
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrinterType)
            .setOnClickListener { mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrinterType).showDropDown() }
        // Stored immediately, then refreshData shows either the USB selector or the IP field for
        // the barcode printer.
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrinterType)
            .onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    ConfigManager
                        .printerTypeForBarcode = (
                            mBarcodePrinterTypes[position]
                        )
                    refreshData()
                }
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceUsbPrinters)
            .setOnClickListener { mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceUsbPrinters).showDropDown() }
        // The position indexes mUsbPrinters, the list the shared USB adapter was built from. A
        // null entry at that position is ignored, and nothing is stored.
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceUsbPrinters)
            .onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->

                    mUsbPrinters?.let { usbPrinters ->
                        usbPrinters[position]?.let {
                            // The device id is stored as a string. The name comes from the
                            // printer's toString(), which is also what the ArrayAdapter shows in
                            // the dropdown.
                            ConfigManager
                                .selectedUsbPrinterIdForInvoice = it.device.deviceId.toString()

                            ConfigManager.selectedUsbPrinterNameForInvoice = it.toString()
                            refreshData()
                        }
                    }
                }
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodeUsbPrinters)
            .setOnClickListener { mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodeUsbPrinters).showDropDown() }
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodeUsbPrinters)
            .onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    mUsbPrinters?.let { usbPrinters ->
                        usbPrinters[position]?.let {
                            ConfigManager
                                .selectedUsbPrinterIdForBarcode = it.device.deviceId.toString()

                            ConfigManager.selectedUsbPrinterNameForBarcode = it.toString()
                            refreshData()
                        }
                    }
                }
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrintFormat)
            .setOnClickListener { mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrintFormat).showDropDown() }
        // The position indexes the invoice format list for the current type. refreshData may then
        // replace that list if the type changed elsewhere.
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrintFormat)
            .onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    ConfigManager
                        .printFormatForInvoice = mInvoicePrintFormats[position]
                    refreshData()
                }
        // KOT Format
        mView.findViewById<AutoCompleteTextView>(R.id.selectKotPrintFormat)
            .setOnClickListener { mView.findViewById<AutoCompleteTextView>(R.id.selectKotPrintFormat).showDropDown() }
        // KOT picks don't call refreshData, since no layout depends on them. They stay in
        // ConfigManager until the KOT save sends them to the server.
        mView.findViewById<AutoCompleteTextView>(R.id.selectKotPrintFormat)
            .onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    ConfigManager
                        .printFormatForKitchenKot = mKotPrintFormats[position]
                }
        mView.findViewById<AutoCompleteTextView>(R.id.selectConsolidatedKotPrintFormat)
            .setOnClickListener {
                mView.findViewById<AutoCompleteTextView>(
                    R.id.selectConsolidatedKotPrintFormat
                ).showDropDown()
            }
        mView.findViewById<AutoCompleteTextView>(R.id.selectConsolidatedKotPrintFormat)
            .onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    ConfigManager
                        .printFormatForConsolidatedKot = mKotPrintFormats[position]
                }

        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrintFormat)
            .setOnClickListener { mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrintFormat).showDropDown() }
        // refreshData after this pick shows or hides the custom PRN field depending on whether
        // "CUSTOM PRN" was chosen.
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrintFormat)
            .onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    ConfigManager
                        .printFormatForBarcode = (
                            mBarcodePrintFormats[position]
                        )
                    refreshData()
                }
        // Invoice print
        mView.findViewById<WelroliaButton>(R.id.btInvoiceTestPrinter).setOnClickListener { view ->
            val printContent = getInvoiceTestPrintContent()
            BasePrinterManager.connectAndPrint(view.context, printContent, "invoice")
        }
        // Barcode print
        mView.findViewById<WelroliaButton>(R.id.btBarcodeTestPrinter).setOnClickListener { view ->
            val printContent = FormatUtilBarcode.getTestBarcodeContent()
            BasePrinterManager.connectAndPrint(view.context, printContent, "barcode")
        }
        // Invoice save
        mView.findViewById<WelroliaButton>(R.id.btSaveInvoicePrinter).setOnClickListener { view ->
            if(ConfigManager.getPrinterTypeForInvoice() == "Network") {
                mView.findViewById<WelroliaButton>(R.id.btInvoiceTestPrinter).visibility = View.VISIBLE
            }
            // The IP is stored only on save, not while typing, unlike the type and format, which
            // are stored as soon as they are picked.
            ConfigManager
                .networkInvoicePrinterIp = (
                    mView.findViewById<AutoCompleteTextView>(R.id.etInvoiceNetworkIp)?.text.toString()
                )
            // The toast is shown before the server call is made, and nothing here waits for or
            // checks the server result.
            AlertHelper.toast(mView.context, getString(R.string.string_printer_saved))
            ShopManager.updateInvoicePrinterConfigInServer(
                context,
                ConfigManager.getPrinterTypeForInvoice(),
                ConfigManager.getPrintFormatForInvoice()
            )
        }

        // Barcode save
        mView.findViewById<WelroliaButton>(R.id.btSaveBarcodePrinter).setOnClickListener { view ->
            ConfigManager
                .networkBarcodePrinterIp = mView.findViewById<AutoCompleteTextView>(R.id.etBarcodeNetworkIp)?.text.toString()
            ConfigManager.barcodeCustomNote = mView.findViewById<AutoCompleteTextView>(R.id.etBarcodeCustomNote)?.text.toString()
            AlertHelper.toast(mView.context, getString(R.string.string_printer_saved))

            // The custom PRN text and the barcode IP are stored only in ConfigManager; the server
            // call below receives just the type, format and custom note.
            ConfigManager.printFormatCustomPrnForBarcode = mView.findViewById<AutoCompleteTextView>(R.id.etCustomPrnFormat).text.toString()
            ShopManager.updateBarcodePrinterConfigInServer(
                context,
                ConfigManager
                    .getPrinterTypeForBarcode(),
                ConfigManager.getPrintFormatForBarcode(),
                ConfigManager.barcodeCustomNote
            )
        }
        // Kot Save
        mView.findViewById<WelroliaButton>(R.id.btSaveKotFormat).setOnClickListener { view ->
            AlertHelper.toast(mView.context, getString(R.string.string_printer_saved))
            // Sends whatever KOT formats are currently in ConfigManager, which the dropdown picks
            // have already updated.
            ShopManager.updateKotFormatInServer(
                context,
                ConfigManager.printFormatForKitchenKot,
                ConfigManager.printFormatForConsolidatedKot
            )
        }

        // Reload USB Printers
        mView.findViewById<WelroliaButton>(R.id.btReloadInvoiceUsbPrinters)
            .setOnClickListener {
                // Reloading goes through refreshData, which queries USB devices only when the
                // invoice or barcode type is USB.
                refreshData()
                AlertHelper.toast(
                    mView.context,
                    getString(R.string.string_reload_successful)
                )
            }
        mView.findViewById<WelroliaButton>(R.id.btReloadBarcodeUsbPrinters)
            .setOnClickListener {
                refreshData()
                AlertHelper.toast(
                    mView.context,
                    getString(R.string.string_reload_successful)
                )
            }

        // The seek bar handlers write to ConfigManager on every progress change, including changes
        // made from code after they are attached. The label is refreshed from the stored value.
        mView.findViewById<SeekBar>(R.id.sbSegmentHeight).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, i: Int, b: Boolean) {
                ConfigManager.imagePrintSegmentHeight = i
                mView.findViewById<AppCompatTextView>(R.id.tvSegmentHeight).setText(
                    ConfigManager.getImagePrintSegmentHeight().toString()
                )
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        mView.findViewById<SeekBar>(R.id.sbSegmentSleepTime).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, i: Int, b: Boolean) {
                // Inverted to match setUpViews. For example, with a max of 100, dragging to 80
                // stores a sleep time of 20, and a full bar stores 0.
                ConfigManager.imagePrintSegmentSleepTime = (
                    mView.findViewById<SeekBar>(R.id.sbSegmentSleepTime).max - i
                )
                mView.findViewById<AppCompatTextView>(R.id.tvSegmentSleepTime).setText(
                    ConfigManager.getImagePrintSegmentSleepTime().toString()
                )
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        mView.findViewById<SeekBar>(R.id.sbPrintCuterDelay).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, i: Int, b: Boolean) {
                // Same inversion as the sleep time. The max is widened to Long before subtracting,
                // because the cut delay is stored as a Long.
                ConfigManager.printerCutDelay = mView.findViewById<SeekBar>(R.id.sbPrintCuterDelay).max.toLong() - i
                mView.findViewById<AppCompatTextView>(R.id.tvPrintCuterDelay).setText(
                    ConfigManager.getPrinterCutDelay().toString()
                )
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        mView.findViewById<SeekBar>(R.id.sbPrintCuterHeight).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, i: Int, b: Boolean) {
                // Not inverted: the progress is stored directly as the cut height.
                ConfigManager.printerCutHeight = i.toLong()
                mView.findViewById<AppCompatTextView>(R.id.tvPrintCuterHeight).setText(
                    ConfigManager.getPrinterCutHeight().toString()
                )
            }

            override fun onStartTrackingTouch(sb: SeekBar) {}
            override fun onStopTrackingTouch(sb: SeekBar) {}
        })
        mView.findViewById<WelroliaButton>(R.id.btSavePrintConfig).setOnClickListener { view ->
            AlertHelper.toast(mView.context, getString(R.string.string_print_config_saved))

            // Sends the four values held in ConfigManager, which the seek bars have already
            // updated while being dragged.
            ShopManager.updatePrintConfigInServer(
                context,
                ConfigManager.getImagePrintSegmentHeight(),
                ConfigManager.getImagePrintSegmentSleepTime(),
                ConfigManager.getPrinterCutHeight(),
                ConfigManager.getPrinterCutDelay()
            )
        }

        // Opens the queue screen for network print jobs; nothing in this fragment reads a result
        // back from it.
        mView.findViewById<AppCompatTextView>(R.id.tvNetworkPrinterQueue).setOnClickListener {
            startActivity(Intent(mView.context, PrintQueueActivity::class.java))
        }
    }

    /**
     * Recomputes layout visibility from the stored printer types and rebuilds every dropdown
     * adapter. It is called on creation, after type and format picks, on reload, and from
     * dataChanged.
     */
    private fun refreshData() {
        // Layout Config
        mView.findViewById<RelativeLayout>(R.id.layoutSelectInvoicePrinter).visibility = View.GONE
        mView.findViewById<TextInputLayout>(R.id.layoutInvoiceNetworkIp).visibility = View.GONE
        mView.findViewById<TextInputLayout>(R.id.layoutBarcodeNetworkIp).visibility = View.GONE
        // A type string matching none of these branches changes nothing: mInvoicePrintFormats
        // keeps its previous value, which is empty on the first call.
        when(ConfigManager.getPrinterTypeForInvoice()) {
            "Network" -> {
                showNormalPrintFormatOptions()
                mView.findViewById<TextInputLayout>(R.id.layoutInvoiceNetworkIp).visibility =
                    View.VISIBLE
                // Hidden for Network; refreshData never shows it again, and only the invoice save
                // click does.
                mView.findViewById<WelroliaButton>(R.id.btInvoiceTestPrinter).visibility = View.GONE
            }
            "Bluetooth" -> showNormalPrintFormatOptions()
            "PDF" -> showSharePrintFormatOptions()
            "Whatsapp" -> showSharePrintFormatOptions()
            "Sunmi" -> showSunmiPrintFormatOptions()
            "USB" -> {
                showNormalPrintFormatOptions()
                mView.findViewById<RelativeLayout>(R.id.layoutSelectInvoicePrinter).visibility =
                    View.VISIBLE
            }
        }
        // Any barcode type other than these two leaves the barcode USB selector with whatever
        // visibility it had before.
        when(ConfigManager.getPrinterTypeForBarcode()) {
            "USB" -> {
                mView.findViewById<RelativeLayout>(R.id.layoutSelectBarcodePrinter).visibility =
                    View.VISIBLE
                mView.findViewById<TextInputLayout>(R.id.layoutBarcodeNetworkIp).visibility =
                    View.GONE
            }
            "Network" -> {
                mView.findViewById<RelativeLayout>(R.id.layoutSelectBarcodePrinter).visibility =
                    View.GONE
                mView.findViewById<TextInputLayout>(R.id.layoutBarcodeNetworkIp).visibility =
                    View.VISIBLE
            }
        }
        if(ConfigManager.getPrintFormatForBarcode() == "CUSTOM PRN") {
            mView.findViewById<TextInputLayout>(R.id.layoutCustomPrn).visibility = View.VISIBLE
        } else {
            mView.findViewById<TextInputLayout>(R.id.layoutCustomPrn).visibility = View.GONE
        }

        // USB Printer config
        val usbPrinters = if(ConfigManager.getPrinterTypeForInvoice() == "USB"
            || ConfigManager.getPrinterTypeForBarcode() == "USB") UsbPrinterManager.getUsbPrinters(mView.context) else null
        if(usbPrinters != null) {
            // With no USB type, or when getUsbPrinters returns null, this block is skipped.
            // mUsbPrinters keeps its previous value, and the USB adapters are not set in that call.
            mUsbPrinters = usbPrinters
            // One adapter instance backs both USB dropdowns, so both list the same printers at the
            // same positions.
            val adapter: ArrayAdapter<UsbPrinter> = ArrayAdapter<UsbPrinter>(
                mView.context,
                android.R.layout.simple_dropdown_item_1line,
                mUsbPrinters as MutableList<UsbPrinter>
            )
            mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceUsbPrinters)
                .setAdapter(adapter)
            mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodeUsbPrinters)
                .setAdapter(adapter)

            when {
                // An empty device list replaces the dropdown text with the no-device message,
                // overwriting the stored printer name that setUpViews showed.
                mUsbPrinters!!.isEmpty() -> {
                    val message = getString(R.string.string_no_device_found)
                    mView.findViewById<AutoCompleteTextView>(R.id.selectInvoiceUsbPrinters)
                        .setText(message)
                }
            }
            when {
                mUsbPrinters!!.isEmpty() -> {
                    val message = getString(R.string.string_no_device_found)
                    mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodeUsbPrinters)
                        .setText(message)
                }
            }
        }
        // Common adapters
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrintFormat).setAdapter(
            ArrayAdapter(
                mView.context,
                android.R.layout.simple_dropdown_item_1line,
                mInvoicePrintFormats
            )
        )
        mView.findViewById<AutoCompleteTextView>(R.id.selectKotPrintFormat)
            .setAdapter(
                ArrayAdapter(
                    mView.context,
                    android.R.layout.simple_dropdown_item_1line,
                    mKotPrintFormats
                )
            )
        mView.findViewById<AutoCompleteTextView>(R.id.selectConsolidatedKotPrintFormat)
            .setAdapter(
                ArrayAdapter(
                    mView.context,
                    android.R.layout.simple_dropdown_item_1line,
                    mKotPrintFormats
                )
            )

        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrintFormat).setAdapter(
            ArrayAdapter(
                mView.context,
                android.R.layout.simple_dropdown_item_1line,
                mBarcodePrintFormats
            )
        )
        // Rebuilt on every refresh from the fixed type list, keeping positions aligned with
        // mInvoicePrinterTypes.
        mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrinterType).setAdapter(
            ArrayAdapter(
                mView.context,
                android.R.layout.simple_dropdown_item_1line,
                mInvoicePrinterTypes
            )
        )
        mView.findViewById<AutoCompleteTextView>(R.id.selectBarcodePrinterType).setAdapter(
            ArrayAdapter(
                mView.context,
                android.R.layout.simple_dropdown_item_1line,
                mBarcodePrinterTypes
            )
        )
    }

    // ========================================================================
    // HELPERS
    // ========================================================================
    private fun showNormalPrintFormatOptions() {
        // The format list for USB, Network and Bluetooth invoice printers.
        mInvoicePrintFormats = arrayListOf(
            "3 Inch Image - English",
            "3 Inch Image - Multi language",
            "3 Inch",
            "2 Inch Image - English",
            "2 Inch Image - Multi language",
            "2 Inch"
        )
        updateInvoiceSelectedPrintFormat()
    }

    private fun showSunmiPrintFormatOptions() {
        // The format list for the Sunmi type only.
        mInvoicePrintFormats = arrayListOf("2 Inch Sunmi", "3 Inch Sunmi")
        updateInvoiceSelectedPrintFormat()
    }

    private fun showSharePrintFormatOptions() {
        // PDF and Whatsapp share a single "Share" format.
        mInvoicePrintFormats = arrayListOf("Share")
        updateInvoiceSelectedPrintFormat()
    }

    private fun updateInvoiceSelectedPrintFormat() {
        // If the stored invoice format is not valid for the current type, the first entry is
        // stored and shown instead. For example, going from USB with "3 Inch" to Sunmi stores "2
        // Inch Sunmi", and going to PDF stores "Share". A format that is still valid is left
        // untouched.
        if(!mInvoicePrintFormats.contains(ConfigManager.getPrintFormatForInvoice())
            && mInvoicePrintFormats.isNotEmpty()
        ) {
            val selectedFormat = mInvoicePrintFormats[0]
            ConfigManager.printFormatForInvoice = selectedFormat
            mView.findViewById<AutoCompleteTextView>(R.id.selectInvoicePrintFormat)
                .setText(selectedFormat)
        }
    }

    private fun getInvoiceTestPrintContent(): ByteArray {
        // The bold prefix bytes come first, followed by a fixed banner and then lines for the
        // current invoice type and the format that PrintFormatManager reports.
        return (Const.Print.CHARS_SIZE_0_BOLD_CHARS +
                Utils.toBytes(
                    "PRINTER HAS BEEN CONFIGURED TO PRINT INVOICE FROM ANDROID POS" +
                            "\n\n"
                )
                + Utils.toBytes(
            "TYPE : " +
                    ConfigManager.getPrinterTypeForInvoice() + "\n"
        ) +
                Utils.toBytes(
                    "FORMAT : " +
                            PrintFormatManager.getSelectedPrintFormat() + "\n"
                ))
    }

    // ========================================================================
    // OVERRIDE
    // ========================================================================
    override fun dataChanged(sender: BaseManager, type: Int) {
        refreshData()
    }

    companion object {
        @JvmStatic
        fun newInstance(): PrinterFragment {
            return PrinterFragment()
        }
    }

}
