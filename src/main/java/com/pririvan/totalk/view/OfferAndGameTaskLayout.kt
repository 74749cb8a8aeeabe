/*
 * A card view that inflates its task layout, takes an optional icon from its XML attributes and
 * shows one task's completed count and claim state on a single action button. setVo first puts the
 * button back in its unclaimable blue look with no tag, then fills the count text. For a task in
 * WAIT_FOR_RECEIVE status it turns the button red, sets the claim text and stores the task id in
 * the button's tag. The click handler set by setClickListener reads that tag when the button is
 * clicked, so the listener always sees the state left by the latest setVo.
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

class OfferAndGameTaskLayout : RelativeLayout {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Both shorter constructors delegate here, so every instance inflates its children and applies
     * the icon attribute once.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr ) {

        initView(context, attrs)
    }


    /**
     * The tag being present is passed as the claim flag and the tag as a String id; a tag that is
     * not a String gives true with a null id.
     */
    private fun dispatchClick(
        listener: ItemClickListener,
        position: Int,
        v: View
    ) {
        listener.onClickListener(
            position,
            v.tag != null,
            v.tag as? String
        )
    }

    fun setVo(tasksBean: TaskVO.TasksBean?) {
        // Resetting first stops a reused view from keeping an earlier task's red style or claim
        // id.
        setBtnIsReceive(false)
        val goToBtn = findViewById<Button>(R.id.go_btn)!!
        goToBtn.tag = null
        if (tasksBean != null) {
            val content = String.format(resources.getString(R.string.completed_task_count), tasksBean.curTimes)
            setContentString(content)
            // TextUtils.equals accepts null, so a null status is simply unclaimable; the button
            // text is changed only for claimable tasks.
            if (TextUtils.equals("WAIT_FOR_RECEIVE", tasksBean.status)) {
                setBtnIsReceive(true)
                setBtnTextString(R.string.claim_now)
                // The task id on the button marks a claimable reward
                goToBtn.tag = tasksBean.id
            }
        }else{
            // With no task the count reads as zero, for example "0" formatted into
            // completed_task_count.
            val content = String.format(resources.getString(R.string.completed_task_count), "0")
            setContentString(content)
        }
    }

    /**
     * The icon is applied as the view's background, not its image source.
     */
    private fun setIconSrc(res :Int){
        val imageView = findViewById<ImageView>(R.id.icon_img)
        imageView?.setBackgroundResource(res)
    }

    private fun setContentString(content:String){
        val textView = findViewById<TextView>(R.id.content_tv)
        textView?.text =  content
    }

    private fun setBtnIsReceive(isReceive :Boolean ){
        val goToBtn = findViewById<Button>(R.id.go_btn)!!
        goToBtn?.let {
            if (isReceive){
                it.setBackgroundResource(R.drawable.btn_red)
            }else{
                it.setBackgroundResource(R.drawable.btn_blue)
            }

        }
    }

    /**
     * The position is captured here, but the tag is read only at click time.
     */
    fun setClickListener(position: Int, itemClickListener: ItemClickListener){
        val goToBtn = findViewById<Button>(R.id.go_btn)!!
        goToBtn.setOnClickListener { v->
            dispatchClick(itemClickListener,position,v)
        }
    }

    fun setTitleString(sequence: CharSequence){
        val textView = findViewById<TextView>(R.id.title_tv)
        textView?.text =  sequence
    }

    fun setBtnTextString(@StringRes res :Int ){
        val goToBtn = findViewById<Button>(R.id.go_btn)!!
        goToBtn?.setText(res)


    }


    /**
     * Inflating with attachToRoot true makes the layout's views children of this view, which every
     * findViewById here needs.
     */
    fun initView(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_offer_game_task,this,true)

        val ta= context.obtainStyledAttributes(attrs, R.styleable.OfferAndGameTaskLayout)

        // Index 0 is the first attribute of the styleable; -1 means it was not set, so the
        // layout's own icon stays.
        val src = ta.getResourceId(0,-1)

        if (src != -1) setIconSrc(src)

        ta.recycle()
    }

    /**
     * GONE rather than INVISIBLE, so the hidden no-task view takes no space.
     */
    fun setNoTaskView(noMoreTask:Boolean){
        findViewById<View?>(R.id.no_task_layout)?.visibility =
            if(noMoreTask){
                View.VISIBLE
            }else{
                View.GONE
            }
    }

}
