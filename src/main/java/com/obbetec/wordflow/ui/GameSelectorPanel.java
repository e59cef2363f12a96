/*
 * Level picker panel that shows a statistics card, a New Game button and an animated demo grid for
 * a single level. newInstance stores the level in the arguments and onCreate reads it back.
 * onViewCreated reuses or adds the StatisticsFragment child, makes the button start a game through
 * GameStateManager, and then builds a sample grid from resource arrays indexed by level. The
 * demo's rows come from dummyGames_array, its highlighted runs from dummyPaths_array, and its side
 * length from gridSize_array at level/3.
 */
package com.obbetec.wordflow.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obbetec.wordflow.R;
import com.obbetec.wordflow.solver.GameStateManager;
import com.obbetec.wordflow.solver.Grid;
import com.obbetec.wordflow.solver.Position;
import com.obbetec.wordflow.solver.Segment;

public class GameSelectorPanel extends Fragment {
    /**
     * Index into the level-based resource arrays; stays 0 when no arguments were supplied.
     */
    private int level;
    private Button newGameButton;
    private WordGridView wordGrid;
    /**
     * Package-visible; a non-null value survives a recreated view and is reused instead of making
     * a new child.
     */
    StatisticsFragment statsFragment;

    public GameSelectorPanel() {
        // Required empty public constructor
    }

    public static GameSelectorPanel newInstance(int level) {
        Bundle args = new Bundle();
        args.putInt("level", level);
        GameSelectorPanel fragment = new GameSelectorPanel();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_game_selector_panel, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();

        if (args != null) {
            level = args.getInt("level");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A StatisticsFragment already held by the child manager is reused, so a restored panel
        // doesn't add a second copy to the container.
        StatisticsFragment fragment =
                (StatisticsFragment) this.getChildFragmentManager().findFragmentById(R.id.statisticsFragment);
        if (fragment != null) statsFragment = fragment;
        else {
            if (statsFragment == null)
                statsFragment = StatisticsFragment.newInstance(1, level);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.statisticsFragment, statsFragment);
            transaction.commit();
        }

        wordGrid = ((WordGridView)view.findViewById(R.id.wordGridView));

        newGameButton = ((Button)view.findViewById(R.id.newGameButton));
        newGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GameStateManager.getInstance().startGameWithAd(0, level, getActivity());
            }
        });

        // load dummy game

        // get size
        int rows = getResources().getIntArray(R.array.gridSize_array)[level/3];
        // The grid is square; gridSize_array is indexed by level/3, so levels 3, 4 and 5 all read
        // gridSize_array[1].
        int columns = rows;

        // create array for grid
        char[][] grid = new char[rows][columns];
        // Each comma-separated piece is one row, top to bottom.
        String gridString = getResources().getStringArray(R.array.dummyGames_array)[level];
        String[] words = gridString.split(",");

        // load array
        int row=0;
        for(String word : words) {
            char[] chars = word.toCharArray();
            // Copies exactly columns characters per row; a row string shorter than that, or more
            // rows than the size, throws an index exception.
            System.arraycopy(chars, 0, grid[row], 0, columns);
            row++;
        }

        // load into view
        Grid g = new Grid(grid);
        // The grid view gets the dimensions and the filled Grid before any flash is added.
        wordGrid.setGameState(rows, columns, g, false, false);

        // run demo
        String path = getResources().getStringArray(R.array.dummyPaths_array)[level];
        // Runs are separated by ';', each as "colour,startRow,startColumn,endRow,endColumn", e.g.
        // "0,0,0,0,3". A malformed number throws NumberFormatException.
        String[] runs = path.split(";");
        for(String run : runs) {
            // String.split drops trailing empty strings, so a trailing ';' adds no run; a run with
            // fewer than five fields throws ArrayIndexOutOfBoundsException.
            String[] data = run.split(",");
            int colorIndex = Integer.parseInt(data[0]);
            int startRow = Integer.parseInt(data[1]);
            int startColumn = Integer.parseInt(data[2]);
            int endRow = Integer.parseInt(data[3]);
            int endColumn = Integer.parseInt(data[4]);
            Position startPosition = new Position(startRow, startColumn);
            Position endPosition = new Position(endRow, endColumn);

            Segment segment = new Segment(startPosition, endPosition);
            // Each run becomes a Segment from start to end, flashed in its colour index.
            wordGrid.addFlash(segment, colorIndex);
        }
    }

}
