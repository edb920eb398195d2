/*
 * Keeps one shared timed game in a static instance: setup stores the category, listener and
 * duration, start clears earlier results and runs a countdown that reports each one-second tick to
 * the listener, and expiry calls end, which resets the clock and fires onEnd. Results added during
 * play are kept in order in a live list returned as is by getResults, and each one bumps its
 * term's stored play count. Setup must come before start, and start, end or reset each cancel any
 * running timer.
 */
package com.zenmerel.blebrity.Models;

import android.os.CountDownTimer;

import java.util.ArrayList;

public class Game {
	private static Game shared = new Game();

	private ArrayList<GameResult> results = new ArrayList<>();
	private GameInterface gameInterface;
	private CountDownTimer timer;
	private Category category;
	private int seconds = 0;
	private int maxDuration = 0;

	public static Game getInstance() {
		return shared;
	}

	private Game() {
	}

	public interface GameInterface {
		void onStart();
		void onUpdate(int seconds);
		void onEnd();
	}

	/**
	 * Stores the result first, then, only when the id lookup returns a term that has data, adds
	 * one to its play count and saves it at once.
	 */
	public static void add(GameResult result) {
		shared.results.add(result);

		CategoryTerm term = CategoryTerms.getWithId(result.id);
		if(term != null) {
			CategoryTermData data = term.getTermData();
			if(data != null) {
				data.playCount += 1;
				data.save();
			}
		}
	}

	public static void destroy() {
		reset();
		resetResults();
		shared.category = null;
	}

	public static void end() {
		reset();
		shared.gameInterface.onEnd();
	}

	public static Category getCategory() {
		return shared.category;
	}

	public static int getTime() {
		return shared.seconds;
	}

	public static GameResult getResult(int index) {
		if(index >= 0 && index < shared.results.size()) {
			return shared.results.get(index);
		}

		return null;
	}

	public static ArrayList<GameResult> getResults() {
		return shared.results;
	}

	public static GameSettings getSettings() {
		return GameSettings.findById(GameSettings.class, 1L);
	}

	public static void setup(Category category, GameInterface gameInterface) {
		shared.gameInterface = gameInterface;
		shared.category = category;
		shared.maxDuration = category.gameDuration;
		shared.seconds = shared.maxDuration;
	}

	public static void start() {
		reset();
		resetResults();

		if(shared.gameInterface == null) {
			return;
        }

        shared.gameInterface.onStart();
		shared.timer = new CountDownTimer(shared.maxDuration * 1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// The cast binds before the division, so 59,500 ms left gives 59500 / 1000 = 59
				// seconds passed to onUpdate.
				shared.seconds = (int)millisUntilFinished / 1000;
				shared.gameInterface.onUpdate(shared.seconds);
			}

			@Override
			public void onFinish() {
				end();
			}
		};

		shared.timer.start();
	}

	public static void reset() {
		if(shared.timer != null) { shared.timer.cancel(); }
		shared.seconds = shared.maxDuration;
	}

	public static void resetResults() {
		shared.results.clear();
	}
}
