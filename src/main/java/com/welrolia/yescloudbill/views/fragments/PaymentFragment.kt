/*
 * Lets the user split a payment across payment modes. Each mode from PaymentModesManager becomes a
 * Tender row in a RecyclerView, and one row is selected at a time. A keypad and note buttons build
 * a text buffer that is parsed into the selected tender's amount. After each amount edit the list
 * is rebound and the summed amount plus the tenders go to the registered Listener. mTenders,
 * mSelectedTender and mKeyboardChars are shared between the adapter's row taps and the keypad
 * handlers.
 */
package com.welrolia.yescloudbill.views.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.welrolia.yescloudbill.R
import com.welrolia.yescloudbill.amountFormat
import com.welrolia.yescloudbill.managers.PaymentModesManager
import com.welrolia.yescloudbill.models.Tender
import com.welrolia.yescloudbill.readableFormat
import kotlinx.android.synthetic.main.fragment_payment.view.*
import kotlinx.android.synthetic.main.list_item_payment_mode.view.*

class PaymentFragment : Fragment(){

    interface Listener{
        fun onChangeTotalPayment(totalPayment: Float, tenders: List<Tender>)
    }

    private lateinit var mPaymentModesAdapter: PaymentModesAdapter
    private var listener : Listener? = null
    private lateinit var rootView: View
    // While null the pay-in-full button is hidden; otherwise the button shows what is still owed.
    private var targetAmount : Float? = null
    // Raw keypad text for the selected tender; it is cleared whenever another row is tapped, so
    // typing starts over for that row.
    private var mKeyboardChars: String= ""
    private var mSelectedTender : Tender? = null
    private var mTenders : List<Tender> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_payment, container, false)
        setUpViews()
        setListeners()
        return rootView
    }

    private fun setUpViews(){

        mPaymentModesAdapter = PaymentModesAdapter()
        rootView.rvPaymentModes?.adapter = mPaymentModesAdapter
        updatePaymentModes()

        // Pending is the target minus the sum of all tenders: a target of 150 with tenders of 100
        // and 20 gives 30.
        targetAmount.let {

            if(it == null){
                rootView.btPayInFull.visibility = View.GONE
            }else{
                val paidAmount  = mTenders.map { it.amount }.sum()
                val pendingAmount = (targetAmount ?: 0F) - paidAmount
                rootView.btPayInFull.text = pendingAmount.readableFormat()
                rootView.btPayInFull.visibility = View.VISIBLE
            }

        }

    }

    // Reports the sum of every tender's amount, not only the selected one; with no listener
    // nothing is queued for later.
    private fun dataChanged(){

        if(listener==null){
            return
        }

        listener?.onChangeTotalPayment(mTenders.map { it.amount }.sum(), mTenders)

    }

    inner class PaymentModesAdapter : RecyclerView.Adapter<PaymentModesAdapter.ViewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v =
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_payment_mode, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return mTenders.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(mTenders[position])
        }

        /**
         * Rows are rebound from the fragment's shared state, so the highlight and amounts always
         * reflect mTenders and mSelectedTender at bind time.
         */
        open inner class ViewHolder constructor(val mView : View) : RecyclerView.ViewHolder(mView){

            fun bind(tender: Tender){
                mView.tvName.text = tender.paymentMode.name
                mView.tvAmount.text = tender.amount.amountFormat()

                // Selection is matched by payment mode id, not by object identity.
                val isSelected = mSelectedTender !=null && tender.paymentMode.id == mSelectedTender?.paymentMode?.id

                if(isSelected){
                    mView.setBackgroundResource(R.color.green)
                    mView.tvName.setTextColor(Color.WHITE)
                    mView.tvAmount.setTextColor(Color.WHITE)
                }else{
                    mView.setBackgroundResource(R.color.colorTertiary)
                    mView.tvName.setTextColor(Color.BLACK)
                    mView.tvAmount.setTextColor(Color.BLACK)
                }

                // Tapping a row only moves the selection and resets the typed text; amounts are
                // unchanged, so no total is reported. notifyDataSetChanged rebinds every row so
                // the old highlight is removed.
                mView.btAction.setOnClickListener {
                    mSelectedTender = tender
                    mKeyboardChars = ""
                    notifyDataSetChanged()
                }
            }

        }
    }

    private fun updatePaymentModes(){

        val paymentModes = PaymentModesManager.getPaymentModes()

        // Amounts are carried over by payment mode id. If cash previously held 50, the rebuilt
        // cash tender keeps 50, while new modes start at 0. A null list from the manager leaves no
        // tenders.
        mTenders = paymentModes?.map { paymentMode ->
            val amount = mTenders.firstOrNull { it.paymentMode.id == paymentMode.id }?.amount ?: 0F
            Tender(paymentMode, amount)
        } ?: emptyList()

        // The first row becomes selected. With no tenders this is null, and keypad input then
        // changes no amount.
        mSelectedTender = mTenders.firstOrNull()

        mPaymentModesAdapter.notifyDataSetChanged()

    }

    private fun setListeners(){

        rootView.btNote10.setOnClickListener {
            // Note buttons add to the current typed value, so "20" followed by 50 becomes 70. The
            // result is stored as Float text such as "70.0", so a later digit key appends after
            // that text, for example "70.05".
            mKeyboardChars = ((mKeyboardChars.toFloatOrNull() ?: 0F) + 10).toString()
            updateKeyValue()
        }

        rootView.btNote20.setOnClickListener {
            mKeyboardChars = ((mKeyboardChars.toFloatOrNull() ?: 0F) + 20).toString()
            updateKeyValue()
        }

        rootView.btNote50.setOnClickListener {
            mKeyboardChars = ((mKeyboardChars.toFloatOrNull() ?: 0F) + 50).toString()
            updateKeyValue()
        }

        rootView.btNote100.setOnClickListener {
            mKeyboardChars = ((mKeyboardChars.toFloatOrNull() ?: 0F) + 100).toString()
            updateKeyValue()
        }

        rootView.btNote200.setOnClickListener {
            mKeyboardChars = ((mKeyboardChars.toFloatOrNull() ?: 0F) + 200).toString()
            updateKeyValue()
        }

        rootView.btNote500.setOnClickListener {
            mKeyboardChars = ((mKeyboardChars.toFloatOrNull() ?: 0F) + 500).toString()
            updateKeyValue()
        }

        rootView.bt1.setOnClickListener {
            appendKeyChar('1')
        }
        rootView.bt2.setOnClickListener {
            appendKeyChar('2')
        }
        rootView.bt3.setOnClickListener {
            appendKeyChar('3')
        }

        rootView.bt4.setOnClickListener {
            appendKeyChar('4')
        }
        rootView.bt5.setOnClickListener {
            appendKeyChar('5')
        }
        rootView.bt6.setOnClickListener {
            appendKeyChar('6')
        }

        rootView.bt7.setOnClickListener {
            appendKeyChar('7')
        }
        rootView.bt8.setOnClickListener {
            appendKeyChar('8')
        }
        rootView.bt9.setOnClickListener {
            appendKeyChar('9')
        }

        rootView.bt0.setOnClickListener {
            appendKeyChar('0')
        }

        rootView.btDot.setOnClickListener {
            appendKeyChar('.')
        }

        // Clear zeroes every tender, not just the selected one, then reports the new total of 0.
        rootView.btClear.setOnClickListener {
            mKeyboardChars = ""
            mTenders.forEach {
                it.amount = 0F
            }
            mPaymentModesAdapter.notifyDataSetChanged()
            dataChanged()
        }

        rootView.btBackspace.setOnClickListener {
            backSpaceKeyChar()
        }

    }

    private fun appendKeyChar(char: Char){
        mKeyboardChars += char
        updateKeyValue()
    }

    // On an empty buffer nothing is removed, but the update still runs and sets the selected
    // amount to 0.
    private fun backSpaceKeyChar(){
        val length = mKeyboardChars.length
        if(length > 0){
            mKeyboardChars = mKeyboardChars.substring(0, length-1)
        }
        updateKeyValue()
    }

    private fun updateKeyValue(){
        // Text that does not parse, such as "." alone or "1.2.", is treated as 0.
        val keyValue = mKeyboardChars.toFloatOrNull() ?: 0F
        mSelectedTender?.amount = keyValue
        mPaymentModesAdapter.notifyDataSetChanged()
        dataChanged()
    }

    // Only one listener is kept; a later call replaces the earlier one.
    fun setListener(listener: Listener){
        this.listener = listener
    }

}
