/*
 * Binds a list of KeyValueModel reasons to a ListView, showing each by name in the public_ab
 * colour when selected and in black otherwise. The selected flag lives on the models themselves,
 * so a tap on a row or its text changes that flag and redraws the list, and the query methods read
 * the same flags back. In single-selection mode, tapping an unselected row clears every flag
 * before setting its own and tapping a selected row does nothing; otherwise each tap toggles.
 * Callers can ask whether any reason is selected, get the selected ids joined by commas, or get
 * the first selected model.
 */
package im.dayi.app.android.module.question.push;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseListAdapter;
import im.dayi.app.android.model.KeyValueModel;

import java.util.List;

/**
 * 无效问题原因的适配器，支持多选
 *
 */
public class QuestionInvalidReasonListAdapter extends BaseListAdapter<KeyValueModel> {
    /**
     * Fixed by the constructor; when true a tap selects exactly one reason and cannot deselect it,
     * when false each tap toggles its row.
     */
    boolean mSingleSelectionMode;

    public QuestionInvalidReasonListAdapter(Context ctx, List<KeyValueModel> list, boolean singleSelectionMode) {
        super(ctx, list);
        mSingleSelectionMode = singleSelectionMode;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemHolder holder;
        final KeyValueModel model = getItem(position);

        // A recycled row already carries its ItemHolder as its tag, so inflation and findViewById
        // run only for newly created rows.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.question_invalid_reason_item, null);
            holder = new ItemHolder();

            holder.parentLayout = (RelativeLayout) view.findViewById(R.id.invalid_reason_item_parent);
            holder.textView = (TextView) view.findViewById(R.id.invalid_reason_item_text);

            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }

        displayItem(model, holder);

        return view;
    }

    private void displayItem(final KeyValueModel model, ItemHolder holder) {
        holder.textView.setText(model.getName());
        holder.textView.setTextColor(mContext.getResources().getColor(model.isSelected() ? R.color.public_ab : R.color.black));

        // The listener captures this row's model, so a new one is set on every bind; a listener
        // left over from a recycled row would change the model that row showed before.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSingleSelectionMode) {
                    if (!model.isSelected()) {
                        // Clears the flag on every model, the tapped one included, so after the
                        // next line only the tapped reason is selected.
                        for (KeyValueModel model : mListData) {
                            model.setIsSelected(false);
                        }

                        model.setIsSelected(true);
                    }
                } else {
                    model.setIsSelected(!model.isSelected());
                }
                // Makes getView rebind the visible rows so their colours follow the new flags.
                notifyDataSetChanged();
            }
        };

        holder.textView.setOnClickListener(listener);
        holder.parentLayout.setOnClickListener(listener);
    }

    class ItemHolder {
        TextView textView;
        RelativeLayout parentLayout;
    }

    /**
     * 是否有指定的原因
     */
    public boolean hasSelectedReason() {
        for (KeyValueModel model : mListData) {
            if (model.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取选中的原因的Id
     *
     * @return 多个以","分割的Id序列
     */
    public String getSelectedReasonIds() {
        // Ids are appended in list order, with the first flag keeping a comma from leading:
        // selected ids 3 and 7 give "3,7", and with nothing selected the result stays the initial
        // empty string.
        String reasonIds = "";
        boolean isFirstSelected = true;
        for (KeyValueModel model : mListData) {
            if (model.isSelected()) {
                if (isFirstSelected) {
                    reasonIds += model.getId();
                    isFirstSelected = false;
                } else {
                    reasonIds += "," + model.getId();
                }
            }
        }

        return reasonIds;
    }

    /**
     * should execute when enable single selection mode
     */
    public KeyValueModel getSelectedModel() {
        for (KeyValueModel model : mListData) {
            if (model.isSelected()) {
                return model;
            }
        }

        // With nothing selected this returns a new model built with id 0 and an empty name instead
        // of null.
        return new KeyValueModel(0, "");
    }
}
