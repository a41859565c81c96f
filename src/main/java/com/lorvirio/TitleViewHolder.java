/*
 * Fills a group title row's TextView from an AlarmItem and colours it by state. Both methods build
 * the same text: the name with a colon, then code, subtitle, remark, tag, length, volume and
 * extra. bindWithFlags also turns the background green for a highlighted row, while the text
 * colour follows checked alone.
 */
package com.lorvirio;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

class TitleViewHolder{
    private final TextView titleView;
    TitleViewHolder(View view){
        titleView = view.findViewById(R.id.book_title_text);
    }
    void bind(AlarmItem book, boolean checked){
        String text = "";
        String title = book.name;
        String code = book.code;
        // Null subtitle, remark and extra become empty; code and tag are concatenated as they are,
        // so a null shows as null.
        String subtitle = book.subtitle == null ? "" : book.subtitle;
        String remark = book.remark == null ? "" : book.remark;
        String tag = book.tag;
        double length = book.length;
        double volume = book.volume;
        String extra = book.extra == null ? "" : book.extra;
        String titleText,volumeText,lengthText;
        // An empty name is replaced by a placeholder with no colon.
        titleText = title.equals("") ? "<🐩>" : title+"：";
        text += titleText+code+subtitle+remark+tag;
        // A zero length or volume is left out; otherwise the double prints as Java formats it, so
        // 12.0 gives 12.0米*.
        lengthText = length==0?"":length+"米*";
        volumeText = volume==0?"":volume+"毫米";
        text += lengthText + volumeText + extra;

        titleView.setText(text);
        titleView.setTextColor(checked ? Color.RED : Color.BLUE);
        titleView.setBackgroundColor(checked ? Color.GREEN : Color.YELLOW);
    }
    void bindWithFlags(AlarmItem book,boolean checked,boolean highlight){
        String text = "";
        String title = book.name;
        String code = book.code;
        String subtitle = book.subtitle == null ? "" : book.subtitle;
        String remark = book.remark == null ? "" : book.remark;
        String tag = book.tag;
        double length = book.length;
        double volume = book.volume;
        String extra = book.extra == null ? "" : book.extra;
        String titleText,volumeText,lengthText;
        titleText = title.equals("") ? "<🐩>" : title+"：";
        text += titleText+code+subtitle+remark+tag;
        lengthText = length==0?"":length+"米*";
        volumeText = volume==0?"":volume+"毫米";
        text += lengthText + volumeText + extra;

        titleView.setText(text);
        titleView.setTextColor(checked ? Color.RED : Color.BLUE);
        titleView.setBackgroundColor(checked || highlight ? Color.GREEN : Color.YELLOW);
    }
}
