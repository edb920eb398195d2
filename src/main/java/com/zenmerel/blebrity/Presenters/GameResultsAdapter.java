/*
 * Lists the answers of the current game from Game's static results. Each row's icon is tinted, and
 * given a spoken description, according to whether that answer was correct. The count and each
 * result are read from Game at bind time, so the rows match whatever results exist when
 * RecyclerView lays them out.
 */
package com.zenmerel.blebrity.Presenters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmerel.blebrity.Models.Game;
import com.zenmerel.blebrity.Models.GameResult;
import com.zenmerel.blebrity.R;

/**
 * One row per answer of the last game: the term and a check icon in the correct or incorrect
 * colour.
 */
public class GameResultsAdapter extends RecyclerView.Adapter<GameResultsAdapter.ViewHolder> {

    public GameResultsAdapter() {
    }

    @Override
    public int getItemCount() {
        // Read live from Game on every layout pass.
        return Game.getResults().size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.game_result_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        GameResult result = Game.getResult(position);
        // A null result binds nothing, so the views keep whatever they last showed.
        if (result == null) {
            return;
        }

        // isCorrect is a Boolean that may be null. Only an explicit true counts as correct, so
        // both null and false take the incorrect colour.
        boolean correct = result.isCorrect != null && result.isCorrect;
        int color = ContextCompat.getColor(holder.itemView.getContext(), correct ? R.color.colorGameResultCorrect : R.color.colorGameResultIncorrect);

        holder.termTextView.setText(result.term);
        holder.resultImageView.setColorFilter(color);
        // Screen readers get the result as words, since on screen only the icon's colour carries
        // it.
        holder.resultImageView.setContentDescription(holder.itemView.getContext().getString(correct ? R.string.game_result_correct : R.string.game_result_incorrect));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView resultImageView;
        public TextView termTextView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            resultImageView = itemView.findViewById(R.id.result_image_view);
            termTextView = itemView.findViewById(R.id.term_text_view);
        }
    }
}
