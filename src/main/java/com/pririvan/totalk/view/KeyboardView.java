/*
 * Builds a numeric keypad view. It inflates a layout that holds a RecyclerView, fills a
 * twelve-entry key list and shows it through a three-column grid, so the keys form four rows of
 * three. The nested adapter binds each entry to an item view. Position 9 becomes a blank grey cell
 * and position 11 becomes a delete button. Taps go to one listener, set through the outer view.
 * showKeyboard and hideKeyboard play preloaded enter and exit animations while switching
 * visibility.
 */
package com.pririvan.totalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririvan.totalk.App;
import com.pririvan.totalk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义view 数字键盘
 */

public class KeyboardView extends RelativeLayout{
    private RecyclerView recyclerView;
    private KeyboardAdapter adapter;
    /**
     * Twelve labels shared by reference with the adapter; list order is grid order, left to right
     * and then top to bottom.
     */
    private List<String> keys;
    private Animation inAnimation;       // 入场动画
    private Animation outAnimation;      // 离场动画

    public KeyboardView(Context context) {
        this(context,null);
    }

    public KeyboardView(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Order matters: the layout must be inflated before the RecyclerView can be found, and the key
     * list must exist before the adapter is built with it.
     */
    private void initView(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_key_board,this);
        recyclerView = findViewById(R.id.recycler_view);
        initKeys();
        initRecyclerView();
        loadAnimations();
    }

    // 加载动画
    private void loadAnimations() {
        inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.keyboard_in);
        outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.keyboard_out);
    }

    // 初始化按键列表
    private void initKeys(){
        keys = new ArrayList<>();
        // Produces "1" to "9" at indexes 0 to 8, an empty label at 9, "0" at 10 and an empty label
        // at 11. In three columns this puts 0 in the middle of the bottom row, between the blank
        // cell and the delete cell.
        for (int i = 0; i < 12; i++) {
            if (i < 9) {
                keys.add(String.valueOf(i + 1));
            } else if (i == 9) {
                keys.add("");
            } else if (i == 10) {
                keys.add("0");
            } else {
                keys.add("");
            }
        }
    }

    private void initRecyclerView(){
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(),3);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new KeyboardAdapter(getContext(), keys);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only a VISIBLE keypad is animated and hidden, so calling this when it is already GONE or
     * INVISIBLE does nothing.
     */
    public void hideKeyboard() {
        if (isKeyboardVisible()) {
            startAnimation(outAnimation);
            setVisibility(GONE);
        }
    }

    public boolean isKeyboardVisible(){
        return getVisibility() == VISIBLE;
    }

    /**
     * Unlike hideKeyboard, this plays the enter animation even when the keypad is already visible.
     */
    public void showKeyboard() {
        startAnimation(inAnimation);
        setVisibility(VISIBLE);
    }

    /**
     * Returns the same list instance the adapter reads, so edits to it reach the grid once the
     * adapter is notified.
     */
    public List<String> getmData(){
        return keys;
    }

    /**
     * The adapter is created during construction, so this can be called any time after the view
     * exists.
     */
    public void setOnKeyBoardClickListener(KeyboardAdapter.OnKeyboardClickListener listener){
        adapter.setOnKeyboardClickListener(listener);
    }

    public static class KeyboardAdapter extends RecyclerView.Adapter<KeyboardAdapter.KeyViewHolder>{
        private Context context;
        private List<String> datas;
        private OnKeyboardClickListener listener;

        public KeyboardAdapter(Context context, List<String> datas) {
            this.context = context;
            this.datas = datas;
        }

        class KeyViewHolder extends RecyclerView.ViewHolder{
            TextView keyText;
            RelativeLayout deleteView;
            private View rootView;

            KeyViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                keyText = itemView.findViewById(R.id.tv_key);
                deleteView = itemView.findViewById(R.id.rl_del);
            }

            public View getRootView(){
                return rootView;
            }
        }

        /**
         * Runs once per holder, from onCreateViewHolder. Position and label are read at click
         * time, so a recycled holder reports its current binding.
         */
        private void setListener(final KeyViewHolder holder){
            holder.keyText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on the blank cell at position 9 are dropped. Any other tap sends its
                    // position and the label shown, e.g. the cell at position 10 sends (10, "0").
                    if (listener != null&&holder.getAdapterPosition()!=9){
                        listener.onKeyClick(holder.getAdapterPosition(),holder.keyText.getText().toString());
                    }
                }
            });
            holder.deleteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onDeleteClick();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, giving zero cells.
            return datas == null?0:datas.size();
        }

        public void setOnKeyboardClickListener(OnKeyboardClickListener listener){
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull KeyViewHolder holder, int position) {
            // Position 9 keeps its empty label on a grey background. Position 11 hides the label
            // and shows the delete view, so only the delete listener can fire there.
            if (position == 9){
                holder.keyText.setText(datas.get(position));
                holder.keyText.setBackgroundColor(App.instance().getResources().getColor(R.color.btn_gray));
            }else if (position == 11){
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.keyText.setVisibility(View.GONE);
            }else {
                holder.keyText.setText(datas.get(position));
            }
        }

        @NonNull
        @Override
        public KeyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the item view to the parent
            // itself.
            View view = LayoutInflater.from(context).inflate(R.layout.item_key_board,parent,false);
            KeyViewHolder holder = new KeyViewHolder(view);
            setListener(holder);
            return holder;
        }

        public interface OnKeyboardClickListener {
            void onKeyClick(int position, String key);

            void onDeleteClick();
        }
    }
}
