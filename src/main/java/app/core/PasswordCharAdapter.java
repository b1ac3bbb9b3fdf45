/*
 * Shows a string one character per row, each labelled with its 1-based position, so "ab" yields
 * the rows "1 a" and "2 b". The item count is the string's length, and text must be non-null
 * because getItemCount calls length().
 */
package app.core;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class PasswordCharAdapter extends RecyclerView.Adapter
{
    private String text;

    public PasswordCharAdapter(String text) {
        this.text = text;
    }

    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PasswordCharViewHolder viewHolder = (PasswordCharViewHolder) holder;
        // Position plus one gives the displayed index; positions stay below text.length() because
        // getItemCount bounds them.
        viewHolder.indexView.setText(String.valueOf(position + 1));
        viewHolder.charView.setText(String.valueOf(text.charAt(position)));
    }

    public final int getItemCount() {
        return text.length();
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView adds item views itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_password_character, parent, false);
        return new PasswordCharViewHolder(view);
    }

    public final class PasswordCharViewHolder extends RecyclerView.ViewHolder
    {
        public TextView indexView;
        public TextView charView;

        public PasswordCharViewHolder(View itemView) {
            super(itemView);
            indexView = itemView.findViewById(R.id.password_character_index);
            charView = itemView.findViewById(R.id.password_character);
        }
    }
}
