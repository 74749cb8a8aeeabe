/*
 * A card view like the offer and game card, built on its own layout and styleable, that also
 * exposes its action button. The button is looked up once on first use and cached, and every
 * method here except setClickListener goes through that cached reference. setVo resets the button
 * to the selector_btn_enable background with no tag, fills the completed count, and for a
 * WAIT_FOR_RECEIVE task turns it red, sets the claim text, enables it and stores the task id in
 * its tag. The click handler reads that tag when the button is clicked, so it reflects the latest
 * setVo.
 */
package com.pririvan.totalk.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.pririvan.totalk.R
import com.pririvan.totalk.listener.ItemClickListener
import com.pririvan.totalk.vo.TaskVO

class RewardAndScratchTaskLayout : RelativeLayout {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr ) {

        initView(context, attrs)
    }

    /**
     * The lookup first runs when the button is used after initView has inflated the children, and
     * the result is kept for later calls.
     */
    private val goBtnLazy: Button by lazy {
        findViewById<Button>(R.id.go_btn)!!
    }

    val mGoToBtn: Button
        get() = goBtnLazy

    private fun dispatchClick(
        listener: ItemClickListener,
        position: Int,
        v: View
    ) {
        // A present tag becomes the claim flag and a String tag the id; any other tag type gives
        // true with a null id.
        listener.onClickListener(
            position,
            v.tag != null,
            v.tag as? String
        )
    }

    fun setVo(tasksBean: TaskVO.TasksBean?) {
        // Clearing style and tag first keeps a reused view from showing an earlier task's claim.
        setBtnIsReceive(false)
        mGoToBtn.tag = null
        if (tasksBean != null) {
            val content = String.format(resources.getString(R.string.completed_task_count), tasksBean.curTimes)
            setContentString(content)
            // A null status fails this null-safe check and leaves the button unclaimable.
            if (TextUtils.equals("WAIT_FOR_RECEIVE", tasksBean.status)){
                setBtnIsReceive(true)
                setBtnTextString(R.string.claim_now)
                // setVo only ever enables the button; disabling is left to callers through
                // setBtnTextEnable.
                setBtnTextEnable(true)
                // The task id on the button marks a claimable reward
                mGoToBtn.tag = tasksBean.id
            }
        }else{
            // With no task the count text shows "0".
            val content = String.format(resources.getString(R.string.completed_task_count), "0")
            setContentString(content)
        }
    }

    private fun setIconSrc(res :Int){
        val imageView = findViewById<ImageView>(R.id.icon_img)
        imageView?.setBackgroundResource(res)
    }

    private fun setContentString(content:String){
        val textView = findViewById<TextView>(R.id.content_tv)
        textView?.text =  content
    }

    private fun setBtnIsReceive(isReceive :Boolean ){
        if (isReceive){
            mGoToBtn.setBackgroundResource(R.drawable.btn_red)
        }else{
            // Unclaimable tasks get the selector_btn_enable drawable instead of the fixed blue
            // used by the other card.
            mGoToBtn.setBackgroundResource(R.drawable.selector_btn_enable)
        }
    }

    fun setClickListener(position: Int, itemClickListener: ItemClickListener){
        // This looks the button up again, which returns the same view as mGoToBtn.
        val goToBtn = findViewById<Button>(R.id.go_btn)!!
        goToBtn.setOnClickListener { v->
            dispatchClick(itemClickListener,position,v)
        }
    }

    fun setTitleString(sequence: String){
        val textView = findViewById<TextView>(R.id.title_tv)
        textView?.text =  sequence
    }

    fun setBtnTextString(@StringRes res :Int ){
        mGoToBtn.setText(res)


    }
    fun setBtnTextEnable(enable :Boolean ){
        mGoToBtn.isEnabled = enable
    }

    fun getBtn(): Button {
        return mGoToBtn
    }

    /**
     * Inflating with attachToRoot true is what lets the cached button and the text lookups find
     * their views.
     */
    fun initView(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_reward_scratch_task,this,true)

        val ta= context.obtainStyledAttributes(attrs, R.styleable.RewardAndScratchTaskLayout)

        // -1 marks an unset icon attribute, which keeps the layout's default icon.
        val src = ta.getResourceId(0,-1)

        if (src != -1) setIconSrc(src)

        ta.recycle()
    }

    fun setNoTaskView(noMoreTask:Boolean){
        findViewById<View?>(R.id.no_task_layout)?.visibility =
            if(noMoreTask){
                View.VISIBLE
            }else{
                View.GONE
            }
    }

}
