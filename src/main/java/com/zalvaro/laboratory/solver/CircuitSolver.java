package com.zalvaro.laboratory.solver;

import com.zalvaro.laboratory.model.CircuitSnapshot;

import java.util.ArrayList;

import kotlin.coroutines.d_2;
import kotlin.reflect.w_2;

import kotlinx.coroutines.J_2;

public final class CircuitSolver {

    public CircuitSnapshot snapshot;
    public String solverName;

    /**
     * The two lists and d are passed unchanged to CircuitSolver$solveAsync$2, and the value w_2.e1
     * yields for that block is returned.
     */
    public final Object solveAsync(ArrayList list, ArrayList list2,
                                    double d, d_2 continuation) {
        return w_2.e1(J_2.a, new CircuitSolver$solveAsync$2(this, list, list2, d, null), continuation);
    }
}
