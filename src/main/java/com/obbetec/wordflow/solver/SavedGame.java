/*
 * Serializable record of a word with its Segment and pinned flag; the copy constructor builds a
 * new Segment from the source's.
 */
package com.obbetec.wordflow.solver;

import java.io.Serializable;

public class SavedGame implements Serializable {

	public Segment segment;
	public String word;
	public boolean pinned;

	public SavedGame(String word, Segment segment, boolean pinned) {
		this.word = word;
		this.segment = segment;
		this.pinned = pinned;
	}

	public SavedGame(SavedGame savedGame) {
		segment = new Segment(savedGame.segment);
		word = savedGame.word;
		pinned = savedGame.pinned;
	}

	public SavedGame() {
	}

	@Override
	public boolean equals(Object obj) {
		
		boolean same = false;
		
		if (obj instanceof SavedGame)
		{		
			SavedGame savedGame = (SavedGame) obj;
		
			// All three fields must match; a null word or segment on this object throws
			// NullPointerException.
			same = word.equals(savedGame.word) && segment.equals(savedGame.segment) && pinned == savedGame.pinned;
		}
		
		return same;
	}

}
