/*
 * Presents the terms in the static CategoryTerms store as RecyclerView pages. Both the count and
 * each term are read from the store at the moment RecyclerView asks, and nothing is copied. The
 * adapter therefore has to be notified after the store changes.
 */
package com.zenmerel.blebrity.Presenters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.blebrity.Models.CategoryTerm;
import com.zenmerel.blebrity.Models.CategoryTerms;
import com.zenmerel.blebrity.R;

/**
 * One full-height page per term of the shared CategoryTerms store. The game paints a page's text
 * view with the result, so binding resets it.
 */
public class CategoryTermsAdapter extends RecyclerView.Adapter<CategoryTermsAdapter.ViewHolder> {

    public CategoryTermsAdapter() {
    }

    @Override
    public int getItemCount() {
        // Read live, so it follows any change to the store.
        return CategoryTerms.count();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_term_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A null term shows as an empty page instead of failing.
        CategoryTerm term = CategoryTerms.get(position);

        holder.textView.setText(term != null ? term.term : "");
        holder.textView.setBackgroundColor(Color.TRANSPARENT);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            // Looked up once per holder and reused on every rebind.
            textView = itemView.findViewById(R.id.term_text_view);
        }
    }
}
