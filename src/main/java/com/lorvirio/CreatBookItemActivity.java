/*
 * Edits the item list of one book passed in by the caller and hands the edited book back. The list
 * view, WeightAdapter and the click handlers share book.items and one BookItemSelection, so every
 * add, replace or delete changes the list in place and then asks the adapter to redraw. A click on
 * a list line records its index and copies the item's values into the three fields. Add and
 * Replace read those fields through readItem, and Finish returns the book.
 */
package com.lorvirio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Edits the items of a book (weight, length, count per line) with WeightAdapter, and returns 95
 * with the book ("AssignmentBook_data"), "book_at" (-1 for a new book) and "isRemote" = false:
 * the caller stores the book in the service.
 */
public class CreatBookItemActivity extends FontScaleActivity {

    /** The line picked in the list, -1 for none. */
    static class BookItemSelection {
        /**
         * -1 also results from a click on the header line, so Replace and Delete treat that click
         * as nothing chosen.
         */
        int selectedIndex = -1;
    }

    AlarmItem book;
    int bookAt;
    final BookItemSelection selection = new BookItemSelection();
    WeightAdapter adapter;
    EditText weightEdit, lengthEdit, countEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creatbook_item);
        Intent intent = getIntent();
        book = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? intent.getParcelableExtra("AssignmentBook_data", AlarmItem.class)
                : intent.getParcelableExtra("AssignmentBook_data");
        // Without a book there is nothing to edit, so the screen closes before any view is looked
        // up.
        if (book == null) {
            finish();
            return;
        }
        // Only echoed back in the result so the caller knows which book this was.
        bookAt = intent.getIntExtra("book_at", -1);
        weightEdit = findViewById(R.id.bookItemWeight);
        lengthEdit = findViewById(R.id.bookItemLength);
        countEdit = findViewById(R.id.bookItemCount);
        ListView list = findViewById(R.id.bookItemList);
        adapter = new WeightAdapter(this, R.layout.item, book.items, selection);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header.
                selection.selectedIndex = position - 1;
                Item item = adapter.getItem(position);
                if (item != null) {
                    weightEdit.setText(EditItem.toInputText(item.getWeight()));
                    lengthEdit.setText(EditItem.toInputText(item.getLength()));
                    countEdit.setText(String.valueOf(item.getCount()));
                }
                // Redraws so the list can reflect the new selection.
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.bookItemAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Item item = readItem(new Item());
                if (item != null) {
                    // The item is appended to the end of book.items. On bad input readItem returns
                    // null, so nothing is added.
                    book.items.add(item);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        findViewById(R.id.bookItemReplace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns when nothing is picked, including after a header click or a delete.
                if (selection.selectedIndex < 0 || selection.selectedIndex >= book.items.size()) return;
                // readItem checks every value before it calls a setter, so bad input leaves the
                // chosen item unchanged and its null return can be ignored here.
                readItem(book.items.get(selection.selectedIndex));
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.bookItemDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selection.selectedIndex < 0 || selection.selectedIndex >= book.items.size()) return;
                book.items.remove(selection.selectedIndex);
                // Cleared so that a second press cannot remove the line that moved up into this
                // index.
                selection.selectedIndex = -1;
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.bookItemFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The cast selects the Parcelable overload of putExtra.
                data.putExtra("AssignmentBook_data", (Parcelable) book);
                data.putExtra("book_at", bookAt);
                data.putExtra("isRemote", false);
                setResult(95, data);
                finish();
            }
        });
    }

    /** Fills item from the fields; a line needs a count and a weight or a length. */
    private Item readItem(Item item) {
        String w = DurationParser.removeSpaces(weightEdit.getText().toString());
        String l = DurationParser.removeSpaces(lengthEdit.getText().toString());
        String c = DurationParser.removeSpaces(countEdit.getText().toString());
        try {
            double weight = w.isEmpty() ? 0 : Double.parseDouble(w);
            double length = l.isEmpty() ? 0 : Double.parseDouble(l);
            int count = Integer.parseInt(c);
            // Example: weight "1.5", an empty length and count "3" pass, giving length 0. An empty
            // weight and an empty length both become 0 and fail. A count of 0 fails, and so does
            // an empty count, which Integer.parseInt rejects.
            if (count <= 0 || (weight <= 0 && length <= 0)) throw new NumberFormatException();
            item.setWeight(weight);
            item.setLength(length);
            item.setCount(count);
            return item;
        } catch (NumberFormatException e) {
            Toast.makeText(this, "输入错误", Toast.LENGTH_SHORT).show();
            return null;
        }
    }
}
