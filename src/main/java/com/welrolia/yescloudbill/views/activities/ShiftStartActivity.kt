/*
 * Lets the user name and open a new shift, entering an opening amount for each payment mode. The
 * amounts live in mTenders. That list is rebuilt when PaymentModesManager reports data, shown by
 * the inner adapter, and edited in place by each row's text watcher. It is then handed with the
 * name to ShiftManager.startShift. Notifications from both managers reach dataChanged only between
 * onStart and onStop, and once ShiftManager reports a current shift the home page opens.
 */
package com.welrolia.yescloudbill.views.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.managers.BaseManager
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.managers.ShiftManager
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.readableFormat
import com.welrolia.yescloudbill.utils.DateUtils
import com.welrolia.yescloudbill.utils.Utils
import com.welrolia.yescloudbill.views.custom.WelroliaPrimaryButton

class ShiftStartActivity : BaseActivity(), BaseManager.Listener {

    private lateinit var mPaymentModesAdapter: PaymentModeAmountAdapter
    /**
     * Null until PaymentModesManager reports payment modes, and null again if that manager returns
     * none. While it is null the adapter shows no rows.
     */
    private var mTenders: List<Tender>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shift_start)

        setupViews()
        setListeners()

    }

    override fun onStart() {
        super.onStart()
        PaymentModesManager.addListener(this)
        ShiftManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        PaymentModesManager.removeListener(this)
        ShiftManager.removeListener(this)
    }

    private fun setupViews() {
        mPaymentModesAdapter = PaymentModeAmountAdapter()
        findViewById<RecyclerView>(R.id.rvPaymentModeAmounts).adapter = mPaymentModesAdapter
        val shiftsOfToday = ShiftManager.getShiftsOfToday()
        // The default name is the formatted date, the shift string and one more than today's shift
        // count. For example, with two shifts already today it ends in -3.
        findViewById<TextInputEditText>(R.id.etName).setText("${DateUtils.getFormattedDate()}-${getString(R.string.string_shift)}-${shiftsOfToday.size+1}")

    }

    private fun setListeners() {

        findViewById<WelroliaPrimaryButton>(R.id.btAction).setOnClickListener{
            // Passes mTenders as it stands, including any amounts typed since the last rebuild. It
            // is still null if payment modes have not loaded yet.
            ShiftManager.startShift(this, findViewById<TextInputEditText>(R.id.etName).text.toString(), mTenders)
        }

        findViewById<WelroliaPrimaryButton>(R.id.btManage).setOnClickListener {
            startActivity(Intent(this, ManageActivity::class.java))
        }

        findViewById<WelroliaPrimaryButton>(R.id.btReport).setOnClickListener {
            startActivity(Intent(this, ReportsActivity::class.java))
        }
    }

    override fun dataChanged(sender: BaseManager, type: Int) {
        if (sender is PaymentModesManager) {
            val paymentModes = PaymentModesManager.getPaymentModes()
            val lastClosedShift = ShiftManager.getLastClosedShift()
            // Each mode keeps an amount already held in mTenders, else takes that mode's expected
            // closing from the last closed shift, else 0.0. For example, a typed 50 survives a
            // refresh, while a mode not yet listed whose last shift expected to close at 120
            // starts at 120.
            mTenders = paymentModes?.map { mode ->
                val amount = mTenders?.firstOrNull { it.paymentMode.id == mode.id }?.amount
                    ?: ShiftManager.getShiftLogsForPaymentMode(lastClosedShift, mode)?.expectedClosing
                    ?: 0.0f
                Tender(mode, amount)
            }
            mPaymentModesAdapter.notifyDataSetChanged()
        }
        // Navigation waits for ShiftManager to report a current shift instead of following the
        // button press directly. The type argument is not used in either branch.
        if (sender is ShiftManager && ShiftManager.getCurrentShift() != null) {
            Utils.openHomePage(this)
        }
    }

    inner class PaymentModeAmountAdapter : RecyclerView.Adapter<PaymentModeAmountAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.list_item_payment_mode_amount, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount() = mTenders?.size ?: 0

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            mTenders?.let {
                val tender = it[position]
                holder.bind(tender)
            }
        }


        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {

            private var mWatcher: TextWatcher? = null

            fun bind(tender: Tender) {
                // The previous watcher must be removed before setText on a recycled holder.
                // Otherwise that text change would write this tender's amount into the tender the
                // row showed before.
                mWatcher?.let { mView.findViewById<TextInputEditText>(R.id.etAmount).removeTextChangedListener(it) }
                mView.findViewById<TextInputEditText>(R.id.etAmount).setText("${tender.amount.readableFormat()}")
                mView.findViewById<TextInputLayout>(R.id.etAmountLayout).hint = tender.paymentMode.name
                mView.findViewById<TextInputEditText>(R.id.etAmount).setSelectAllOnFocus(true)
                val watcher = object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Empty or unparsable text stores 0.0. The value is written into the same
                        // Tender object held in mTenders, so startShift sees the edits without any
                        // copy step.
                        val float = s.toString().toFloatOrNull()
                        tender.amount = float ?: 0.0f
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                }
                mWatcher = watcher
                mView.findViewById<TextInputEditText>(R.id.etAmount).addTextChangedListener(watcher)
            }
        }


    }
}
