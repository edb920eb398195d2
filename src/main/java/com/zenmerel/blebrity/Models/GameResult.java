/*
 * Plain holder for one played term: its id, text, whether it was answered correctly, and a
 * duration.
 */
package com.zenmerel.blebrity.Models;

public class GameResult {
	public int id;
	public String term;
	public Boolean isCorrect;
	public int duration;

	public GameResult(int id, String term, Boolean isCorrect, int duration) {
		this.id = id;
		this.term = term;
		this.isCorrect = isCorrect;
		this.duration = duration;
	}
}
