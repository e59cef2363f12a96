package com.obbetec.wordflow.solver;

import java.io.Serializable;

public class SavedGame implements Serializable {

	public Segment board;
	public String levelKey;
	public boolean solved;

	public SavedGame(String _levelKey, Segment _board, boolean _solved) {
		levelKey = _levelKey;
		board = _board;
		solved = _solved;
	}

	public SavedGame(SavedGame savedGame) {
		board = new Segment(savedGame.board);
		levelKey = savedGame.levelKey;
		solved = savedGame.solved;
	}

	public SavedGame() {
	}

	@Override
	public boolean equals(Object obj) {
		
		boolean same = false;
		
		if (obj instanceof SavedGame)
		{		
			SavedGame savedGame = (SavedGame) obj;
		
			same = levelKey.equals(savedGame.levelKey) && board.equals(savedGame.board) && solved == savedGame.solved;
		}
		
		return same;
	}

}
