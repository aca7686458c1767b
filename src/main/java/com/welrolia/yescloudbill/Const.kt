/*
 * Gathers the app's fixed values in one nested singleton: notification id blocks and channel
 * names, request codes, server and web addresses, option labels, keys for stored settings, raw
 * printer byte sequences, and labels for tax, country, order type and analytics events. No logic
 * runs here. Other code reads these members by name, so each value is a contract shared by every
 * caller that uses it. Most entries are compile-time constants of type String or Int, while the
 * printer byte sequences are ordinary properties that hold arrays. A Kotlin object is initialized
 * on first access, so no call order is needed.
 */
package com.welrolia.yescloudbill

/**
 * Nested objects give qualified names such as Const.Print.PRINTER_TYPE_USB, so one short name can
 * appear in two groups without clashing, as CURRENCY does in DEFAULTS and SharedKeys.
 */
object Const {
    /**
     * The blocks are spaced 1000 apart. An id built as prefix plus an offset below 1000 stays
     * inside its own block, for example 1000 + 42 = 1042 for a PDF invoice, and cannot collide
     * with the 2000 block.
     */
    object NotificationIds{
        const val SUBSCRIPTION_PREFIX = 0
        const val PDF_INVOICE_PREFIX = 1000
        const val CSV_SHARE_PREFIX = 2000
        const val ERROR_REPORT_PREFIX = 3000
    }
    /**
     * If these strings are used as Android notification channel ids, renaming one creates a
     * separate channel instead of renaming the existing one.
     */
    object NotificationChannels{
        const val CHANNEL_SUBSCRIPTION = "welrolia-subscription"
        const val CHANNEL_PDF_INVOICE = "welrolia-pdf-invoice"
        const val CHANNEL_KOT = "welrolia-kot"
    }
    /**
     * Each code is distinct (100 to 103), so a result callback can tell which request it is
     * answering. A new code must reuse none of these numbers.
     */
    object REQUEST_CODE{
        const val PAYMENT = 100
        const val SELECT_SHOP_LOGO = 101
        const val BLUETOOTH_PERMISSION = 102
        const val FOREGROUND_SERVICE_PERMISSION = 103
    }
    /**
     * Both base addresses end in a slash, so relative endpoint paths can be appended to them
     * directly.
     */
    const val BACKEND_BASE_URL = "https://api-pos-legacy.vendor.example/api/"
    const val LICENCE_SERVER_BASE_URL =
        "https://licence-server.vendor.example/api/"
    const val MACHINE_NUMBER = 998
    const val PAYTM_PAYMENT_PAGE = "https://securegw-stage.paytm.in/theia/api/v1/showPaymentPage"

    /**
     * The type is given as Long explicitly. The unit is set by whatever call receives the value.
     */
    const val API_TIMEOUT :Long = 3
    const val PURCHASE_LICENCE_WEB_URL = "https://pos-legacy.vendor.example/plans"
    const val MANAGE_SALESPERSONS_WEB_URL = "https://pos-admin.vendor.example/console/sales-person"
    const val MANAGE_PAYMENT_MODES_WEB_URL = "https://pos-admin.vendor.example/console/settings/?tab=payment-modes"

    /**
     * These values are readable phrases. Any code that matches an option against this text depends
     * on its exact spelling and case.
     */
    object StockControlOptions {
        const val ALLOW = "Allow Negative Stock"
        const val TERMINAL = "Terminal Verification"
        const val SHOP = "Across Shop Verification"
    }
    object InvoiceDisplayRate {
        const val ACTUAL = "Actual Rate"
        const val ACTUAL_PLUS_TAX = "Actual Rate + Tax"
        const val BASE = "Base Rate"
        const val BASE_PLUS_TAX = "Base Rate + Tax"
    }
    /**
     * The two labels are alternatives for the same setting, so code choosing between them compares
     * against exactly one of these strings.
     */
    object AddToCartOptions {
        const val APPEND = "Add to cart as append"
        const val NEW_ITEM = "Add to cart as new item"
    }
    object DEFAULTS{
        const val CURRENCY = ""
    }

    /**
     * Each string is the key under which a setting is stored and looked up. Changing a value means
     * data saved under the old string is no longer found. Two constants that shared one string
     * would read and write the same setting. Go by the string values rather than the constant
     * names, because some values differ from their names.
     */
    object SharedKeys {
        const val WELROLIA_LICENCE_AUTH_TOKEN = "welrolia_auth_token"
        const val WELROLIA_LEGACY_TOKEN = "token"
        const val WELROLIA_TERMINAL_TOKEN = "welrolia_terminal_token"
        const val SELECTED_USER_PROFILE = "selected_user_profile"
        const val SELECTED_SHOP_PROFILE = "selected_shop_profile"
        const val SELECTED_TERMINAL_ID = "selected_terminal_id"
        const val TRN_NO_FOR_TAX = "trn_no_for_tax"
        const val TAX_REGION = "tax_region"
        const val SHOP_NAME_FOR_TAX = "shop_name_for_tax"
        const val SHOP_LOGO_URI = "shop_logo_uri"
        const val CURRENCY = "currency"
        const val CURRENCY_NAME = "currency_name"
        const val CURRENCY_FRACTION_NAME = "currency_sub_name"
        const val BILL_TITLE_NAME = "bill_title_name"
        const val BILL_NUMBER_NEXT = "bill_number_next"
        const val BILL_NUMBER_PREFIX = "bill_number_prefix_2"
        const val MRP_ON_BILL_STATUS = "mrp_on_bill_status"
        const val PAY_PAGE_ON_BILL_STATUS = "pay_age_on_bill_status"
        const val ORDER_WITH_FULL_PAYMENT_STATUS = "order_with_full_payment_status"
        const val PRINT_BILL_ON_PAYMENT_UPDATE = "print_bill_on_payment"
        const val SKIP_PAY_PAGE_ON_BILL = "skip_pay_page_on_bill_status"
        const val PAYMENT_MODE_ON_BILL_STATUS = "payment_mode_on_bill_status"
        const val TOKEN_STATUS = "token_status"
        const val TOKEN_NUMBER_NEXT = "token_number_next"
        const val TOKEN_NUMBER_PREFIX = "token_number_prefix_2"
        const val COUNTERFOIL_WITH_BILL_STATUS = "counterfoil_with_bill_status"
        const val KOT_WITH_BILL_STATUS = "kot_with_bill_status"
        const val KOT_WITH_BILL_IP = "kot_with_bill_ip"
        const val CONSOLIDATED_KOT_STATUS = "consolidated_kot_status"
        const val CONSOLIDATED_KOT_IP = "consolidated_kot_ip"
        const val PRINT_KOT_TICKETS_BY_CATEGORY = "print_kot_tickets_by_category"
        const val LICENCE_USERNAME = "licence_username"
        const val LICENCE_PASSWORD = "licence_password"
        const val LICENCE_EXPIRY = "licence_expiry"
        const val LICENCE_REQUIRED_CREDENTIALS_ALWAYS = "licence_requires_credentials_always"
        const val BARCODE_CUSTOM_NOTE = "barcode_custom_note"
        const val PRINTER_CUT_DELAY = "printer_cut_delay"
        const val PRINTER_CUT_HEIGHT = "printer_cut_height"
        const val SELECTED_USB_PRINTER_ID_FOR_INVOICE = "selected_usb_printer_id_for_invoice"
        const val SELECTED_USB_PRINTER_NAME_FOR_INVOICE = "selected_usb_printer_name_for_invoice"
        const val SELECTED_USB_PRINTER_ID_FOR_BARCODE = "selected_usb_printer_id_for_barcode"
        const val SELECTED_USB_PRINTER_NAME_FOR_BARCODE = "selected_usb_printer_name_for_barcode"
        const val SELECTED_BLUETOOTH_SCALE = "selected_bluetooth_scale"
        const val PRINTER_TYPE_FOR_BARCODE = "printer_type_for_barcode"
        const val BLUETOOTH_SCALE_WEIGHT_CONFIRMATION_REQUIRED = "bluetooth_scale_weight_confirmation_required"
        const val PREVENT_NEGATIVE_STOCK_BILLING = "prevent_negative_stock_billing"
        const val SALESPERSON_LOGIN_REQUIRED = "salesperson_login_required"
        const val SIGNED_SALESPERSON_ID = "signed_salesperson_id"
        const val SALESPERSON_SIGNED_TIME = "salesperson_signed_time"
        const val TABLE_SELECTION_REQUIRED_FOR_KOT = "table_selection_required_for_kot"
        const val QTY_POPUP_STATUS = "qty_popup_status"
        const val ADD_TO_CART_OPTION = "add_to_cart_option"
        const val PRINT_TOTAL_YOU_SAVE_ON_BILL_STATUS = "print_total_you_save_on_bill_status"
        const val ERROR_REPORT = "error_report"
        const val ORDER_TYPES_ENABLED = "order_types_enabled"
        const val THREE_DIGIT_AMOUNT_FRACTION_ENABLED =
            "three_digit_amount_fraction_enabled"
        const val INVOICE_DISPLAY_RATE = "invoice_display_rate"
        const val BILL_FORMAT = "bill_format"
        const val PRINT_FORMAT_INVOICE = "print_format"
        const val PRINT_FORMAT_KITCHEN_KOT = "print_format_kot"
        const val PRINT_FORMAT_CONSOLIDATED_KOT = "print_format_consolidated_kot"
        const val PRINT_FORMAT_BARCODE = "print_format_barcode"
        const val SELECTED_ORDER_TYPE = "order_type"
        const val IMAGE_PRINT_SEGMENT_HEIGHT = "image_print_segment_height"
        const val IMAGE_PRINT_SEGMENT_SLEEP_TIME = "image_print_segment_sleep_time"

        // Printer Type
        const val PRINTER_TYPE_FOR_INVOICE = "printer_type"

        // Printer IP
        const val NETWORK_INVOICE_PRINTER_IP = "network_invoice_printer_ip"
        const val NETWORK_BARCODE_PRINTER_IP = "network_barcode_printer_ip"

        /**
         * This key sits apart from the printer keys above it and belongs to payment settings.
         */
        const val UPI_PAYMENT_URL = "payment_upi_url"
    }


    /**
     * A const val can hold only primitives and String, so the byte sequences in this object are
     * plain properties. Arrays are mutable even behind a val, so any code holding a reference can
     * change the bytes for every later user.
     */
    object Print {
        /**
         * This one is declared var, unlike the other sequences, so code anywhere can replace the
         * whole array at runtime. Every later read then sees the replacement.
         */
        var PRINT_CUT_CHARS = byteArrayOf(0x1D, 0x56, 66, 0x0)
        val PRINT_OPEN_DRAWER = byteArrayOf(0x1B, 0x70, 0x00, 0x60, 0x60)
        /**
         * The type names are compared against stored setting values, so a stored setting only
         * matches these exact strings.
         */
        const val PRINT_TYPE_BARCODE = "barcode"
        const val PRINT_TYPE_INVOICE = "invoice"
        const val PRINTER_TYPE_PDF = "PDF"
        const val PRINTER_TYPE_NETWORK = "Network"
        const val PRINTER_TYPE_WHATSAPP = "Whatsapp"
        const val PRINTER_TYPE_BLUE_TOOTH = "Bluetooth"
        const val PRINTER_TYPE_USB = "USB"
        const val PRINTER_TYPE_SUNMI = "Sunmi"
        /**
         * Barcode label sizes, invoice widths and image variants all share this one string space,
         * so a new format label must not repeat an existing one.
         */
        const val PRINT_FORMAT_BARCODE_50_25_ONE_COLUMN = "50 X 25 ONE COLUMN"
        const val PRINT_FORMAT_BARCODE_50_25 = "50 X 25"
        const val PRINT_FORMAT_BARCODE_38_25 = "38 X 25"
        const val PRINT_FORMAT_BARCODE_38_25_ONE_COLUMN = "38 X 25 ONE COLUMN"
        const val PRINT_FORMAT_3_INCH = "3 Inch"
        const val PRINT_FORMAT_KOT_AS_3_INCH_INVOICE = "3 Inch Invoice"
        const val PRINT_FORMAT_KOT_AS_3_INCH_IMAGE_INVOICE = "3 Inch Image Invoice"
        const val PRINT_FORMAT_KOT_AS_2_INCH_INVOICE = "2 Inch Invoice"
        const val PRINT_FORMAT_CUSTOM_PRN = "CUSTOM PRN"
        const val PRINT_FORMAT_SUNMI = "2 Inch Sunmi"
        const val PRINT_FORMAT_SUNMI_3_INCH = "3 Inch Sunmi"
        const val PRINT_FORMAT_2_INCH = "2 Inch"
        const val PRINT_FORMAT_IMAGE_3_INCH = "3 Inch Image"
        const val PRINT_FORMAT_IMAGE_3_INCH_MULTI_LANGUAGE = "3 Inch Image - Multi language"
        const val PRINT_FORMAT_IMAGE_3_INCH_ENGLISH = "3 Inch Image - English"
        const val PRINT_FORMAT_IMAGE_2_INCH = "2 Inch Image"
        const val PRINT_FORMAT_IMAGE_2_INCH_MULTI_LANGUAGE = "2 Inch Image - Multi language"
        const val PRINT_FORMAT_IMAGE_2_INCH_ENGLISH = "2 Inch Image - English"

        const val PRINT_FORMAT_SHARE = "Share"
        /**
         * The three size sequences share their first two bytes and differ only in the last one.
         */
        val CHARS_SIZE_0_CHARS = byteArrayOf(0x1D, 0x21, 0x00)
        val CHARS_SIZE_1_CHARS = byteArrayOf(0x1D, 0x21, 0x11)
        val CHARS_SIZE_0_BOLD_CHARS = byteArrayOf(0x1D,0x21,0x10)

        //Text Align Commands
        val ALIGN_CENTER = byteArrayOf(0x1B,0x61,0x01)
        val ALIGN_LEFT = byteArrayOf(0x1B,0x61,0x00)
        val CLEAR_CACHE = byteArrayOf(0x1B,0x40);
    }

    /**
     * Exactly one of these three labels describes how tax is applied.
     */
    object Tax {
        const val NO_TAX = "No Tax"
        const val INCLUDE_TAX = "Including Tax"
        const val EXCLUDE_TAX = "Excluding Tax"
    }

    object Country {
        const val INDIA = "India"
        const val SAUDI = "Saudi"
        const val UAE = "UAE"
        const val OMAN = "Oman"
    }

    /**
     * The four named order types are plain labels. DEFAULT_ORDER_TYPE is kept separate from them.
     */
    object OrderTypes {
        const val ORDER_TYPE_DINE_IN = "DINE IN"
        const val ORDER_TYPE_TAKE_AWAY = "TAKE AWAY"
        const val ORDER_TYPE_DELIVERY = "DELIVERY"
        const val ORDER_TYPE_ONLINE = "ONLINE"
        const val DEFAULT_ORDER_TYPE = ""
    }


    /**
     * Only two access levels are defined here, given as lowercase words.
     */
    object Permission {
        const val READ = "read"
        const val WRITE = "write"
    }

    object Lit {
        const val BARCODE_PREFIX_PLU = "plu"
        const val ITEM_TYPE_KG = "Kg"
    }

    object TerminalType {
        const val POS = "pos"
    }

    /**
     * The two subscription tiers are lowercase identifiers, not display text.
     */
    object SubscriptionTypes {
        const val STANDARD = "standard"
        const val PREMIUM = "premium"
    }

    object FLAVOURS{
        const val WEIGHVOX = "weighvox"
    }

    /**
     * If these names are sent to an analytics service, renaming one splits its history across the
     * old name and the new one.
     */
    object AnalyticsEvents {
        const val SALES_SYNCING = "SALES_SYNCING"
        const val SALES_SYNC_CLICKED = "SALES_SYNC_CLICKED"
        const val COUNTER_CLOSE_INITIATED = "COUNTER_CLOSE_INITIATED"
        const val LOGIN_ATTEMPT = "LOGIN_ATTEMPT"
        const val LOGIN_SUCCESS = "LOGIN_SUCCESS"
        const val LOGIN_FAILED = "LOGIN_FAILED"

        //Order Creation Related Events
        const val ADD_TO_CART = "ADD_TO_CART";
        const val ORDER_DETAILS_POPUP_OPENED = "ORDER_DETAILS_POPUP_OPENED"
        const val CREATE_ORDER_AFTER_VERIFICATION = "CREATE_ORDER_AFTER_VERIFICATION"
        const val CREATE_ORDER = "CREATE_ORDER"
    }

    /**
     * The landscape product count, 6, is twice the portrait count, 3.
     */
    const val DIALOG_LANDSCAPE_WIDTH = 920
    const val PRODUCT_COUNT_LANDSCAPE = 6
    const val PRODUCT_COUNT_PORTRAIT = 3
}
