/*
 * Approximates an inverse iteratively by the Newton–Schulz update X ← X(I + R), where R = I − A·X,
 * starting from a random multiple of the transpose. Scratch matrices are fields that are reused
 * across calls and reallocated only when the row count changes, so allocate must run before the
 * other steps, as inversion does. The loop stops once the Frobenius norm of the residual is within
 * permissibleError, or when the iteration limit is reached.
 */
package com.evnoza.arnold.framework.math.matr;

import java.util.Random;

public class SchultzMatrixInvertor extends MatrixInvertor {
    public static final Random random = new Random();
    public float permissibleError = 1e-3f;
    public int iterationsLimit = 1000;
    public float[][] identity;
    public float[][] transposed;
    public float[][] gram;
    public float[][] product;
    public float[][] residual;
    public float[][] correction;
    public float[][] newInverse;

    /**
     * Sizes every buffer to n×n and fills identity once; identity also serves as the size marker
     * for reallocation.
     */
    public final void allocate(int numberOfRows) {
        if (identity == null || identity.length != numberOfRows) {
            identity = Matrices.createMatrix(numberOfRows, numberOfRows);
            Matrices.makeIdentity(identity);
            transposed = Matrices.createMatrix(numberOfRows, numberOfRows);
            gram = Matrices.createMatrix(numberOfRows, numberOfRows);
            product = Matrices.createMatrix(numberOfRows, numberOfRows);
            residual = Matrices.createMatrix(numberOfRows, numberOfRows);
            correction = Matrices.createMatrix(numberOfRows, numberOfRows);
            newInverse = Matrices.createMatrix(numberOfRows, numberOfRows);
        }
    }

    public final void initializeGuess(float[][] matrix, float[][] initialGuess) {
        Matrices.transpose(matrix, transposed);
        // gram = A·Aᵀ, whose Frobenius norm scales the initial guess.
        Matrices.multiply(matrix, transposed, gram);
        float normQuad = Matrices.normQuadratic(gram);
        // nextFloat lies in [0, 1), so the scale falls in [0, 2/‖AAᵀ‖). A zero draw is repeated
        // because a zero guess would stay zero under the update.
        float normalizedRandom = 0.0f;
        //do not calculate for 0 random value !
        while (normalizedRandom == 0.0f) {
            //random value in range (0;2/normquad)
            //2/normquadr is a maximum normalized value
            normalizedRandom = random.nextFloat() * 2.0f / normQuad;
        }
        //random value in range (0;1) * 2/normquadr is a normalized value
        Matrices.multiply(normalizedRandom, transposed, initialGuess);
    }

    public int getIterationsLimit() {
        return iterationsLimit;
    }

    public float getPermissibleError() {
        return permissibleError;
    }

    @Override
    public boolean inversion(float[][] matrix, float[][] invertedMatrix, boolean optimize) {
        allocate(matrix.length);
        initializeGuess(matrix, invertedMatrix);
        // Residual R = I − A·X for the initial guess; its norm decides whether the loop runs at
        // all.
        Matrices.multiply(matrix, invertedMatrix, product);
        Matrices.sub(identity, product, residual);
        float normalizedResidual = Matrices.normQuadratic(residual);
        int iteration = 0;
        while ((normalizedResidual > permissibleError) && (iteration < iterationsLimit)) {
            // correction = I + R = 2I − A·X, so newInverse = X(2I − AX); it goes to a separate
            // buffer because multiply cannot write into its own input.
            Matrices.add(identity, residual, correction);
            Matrices.multiply(invertedMatrix, correction, newInverse);
            // The caller's array holds the current iterate, so after a false return it still
            // contains the last approximation.
            Matrices.copy(newInverse, invertedMatrix);
            Matrices.multiply(matrix, invertedMatrix, product);
            Matrices.sub(identity, product, residual);
            normalizedResidual = Matrices.normQuadratic(residual);
            ++iteration;
        }
        // Returns true only if the residual reached the tolerance; reaching iterationsLimit first
        // gives false.
        if (normalizedResidual <= permissibleError) {
            return true;
        } else {
            return false;
        }
    }

    public void setIterationsLimit(int iterationsLimit) {
        // Negative limits are ignored; zero skips the loop, so only an initial guess already
        // within tolerance succeeds.
        if (iterationsLimit >= 0) {
            this.iterationsLimit = iterationsLimit;
        }
    }

    public void setPermissibleError(float permissibleError) {
        // Negative tolerances are ignored, and so is NaN, since it fails the comparison.
        if (permissibleError >= 0) {
            this.permissibleError = permissibleError;
        }
    }
}
