/*
 * Builds a symmetric matrix of coupled inverse-mass terms for up to `size` contacts between two
 * bodies, and hands out cached inverses of its principal submatrices, chosen by index subsets.
 * assemble reads each contact's manifold and the bodies' inverse mass and inertia, fills
 * inverseMass and mass plus per-node reciprocal diagonals, then clears the cache. submatrixInverse
 * turns an index list into a bitmask id and returns the block stored for it if flagged computed.
 * Otherwise invertSubmatrix copies the selected entries into the scratch matrix and runs an
 * unpivoted Gauss-Jordan elimination into that block. Every subset's block is preallocated by the
 * constructor, and any change to inverseMass must be followed by clearCache.
 */
package physics.lcp.pivot;

import java.util.Arrays;
import physics.broadphase.bodies.AxisList;
import app.physics.solver2.Manifold2;
import app.physics.solver.pool.ContactPool;
import app.physics.solver.state.SolverNode;
import physics.math.Capsule2;
import physics.math.Matrix3;

public class SubmatrixInverseCache{
	/**
	 * Square, size by size, and written symmetrically by assemble; invertSubmatrix reads its
	 * selected rows and columns as the matrix to invert.
	 */
	public double inverseMass[][];			// with regularizer on the diagonal
	/**
	 * Holds the same entries as inverseMass, except that the diagonal gets no added term.
	 */
	public double mass[][];
	/**
	 * One block per subset id, with as many rows and columns as id has set bits; id 0 holds a 0x0
	 * block.
	 */
	public double inverses[][][];
	/**
	 * Marks which blocks in inverses are valid for the current inverseMass; only submatrixInverse
	 * sets a flag and only clearCache resets them.
	 */
	public boolean computed[];
	/**
	 * Number of matrix rows, and also the number of bits a subset id may use, bits 0 to size-1.
	 */
	public int size;
	/**
	 * Equals 2^size, so ids run from 0 to subsetCount-1.
	 */
	public int subsetCount;
	public SolverNode elements[];
	
	// working variable for inverting submatrices
	double work[][];
	
	/**
	 * Allocates everything up front, including all 2^size blocks, so later lookups and inversions
	 * never allocate; memory grows exponentially with size.
	 */
	public SubmatrixInverseCache(int size){
		this.size = size;
		this.work = new double[size][size];
		this.inverseMass = new double[size][size];
		this.mass = new double[size][size];
		
		for(int i=0; i<this.size; i++){
			this.work[i] = new double[size];
			this.inverseMass[i] = new double[size];
			this.mass[i] = new double[size];
			for(int j=0; j<this.size; j++){
				this.work[i][j] = 0;
				this.inverseMass[i][j] = 0;
				this.mass[i][j] = 0;
			}
		}
		
		
		// generate 2^size subsets
		subsetCount = 1 << size;
		
		// New Java arrays are already false and zero, so the explicit clears in these loops only
		// restate the defaults.
		this.computed = new boolean[subsetCount];
		this.inverses = new double[subsetCount][][];
		
		// Each id is a bitmask over matrix rows; bit j set means row and column j belong to the
		// subset.
		for(int i=0; i<subsetCount; i++){
			
			// count number of 1s in binary representaion of i
			int setSize = i;
			// Parallel bit count over eight bits, so ids up to 255 (size up to 8) are counted
			// right. Example for 13 (binary 1101): pairs give 9, nibbles give 3, bytes give 3,
			// three set bits.
			setSize = (setSize & 0x55) + ((setSize >> 1) & 0x55);
			setSize = (setSize & 0x33) + ((setSize >> 2) & 0x33);
			setSize = (setSize & 0x0F) + ((setSize >> 4) & 0x0F);
			
			// The block's dimension equals the subset's member count, which is what
			// submatrixInverse later expects indexCount to be.
			double block[][] = new double[setSize][];
			for(int j=0; j<setSize; j++){
				block[j] = new double[setSize];
				for(int k=0; k<setSize; k++){
					block[j][k] = 0;
				}
			}
			
			this.computed[i] = false;
			this.inverses[i] = block;
		}
	}
	
	// invert submatrix to block by gauss jordan
	protected void invertSubmatrix(int id, int indices[], final int size){
		// fill working matrix to convert
		for(int i=0; i<size; i++){
			// Gathers the principal submatrix M[indices][indices] into the top-left of work, so
			// the elimination below can overwrite it without touching inverseMass.
			final int oi = indices[i];
			for(int j=0; j<size; j++){
				work[i][j] = inverseMass[oi][indices[j]];
			}
		}
		
		// m is the scratch copy being reduced in place, and im receives the inverse. Only its
		// lower triangle is computed, and it is mirrored at the end, which matches the true
		// inverse when the copied submatrix is symmetric.
		final double m[][] = work;
		final double im[][] = inverses[id];
		
		// Sizes 4, 5 and 6 are the default loop unrolled step for step; any other size, including
		// 0 to 3, goes through the loop.
		switch(size){
			case 4:{
				// col 0
				im[0][0] = 1/m[0][0];

				// Scaling the pivot row by 1/pivot is applied only right of the pivot, because
				// columns to its left are never read again.
				m[0][1] *= im[0][0];
				m[0][2] *= im[0][0];
				m[0][3] *= im[0][0];

				// Each row below the pivot gets the negated scaled pivot in its inverse column and
				// has the pivot row subtracted from its remaining entries.
				im[1][0] = -im[0][0] * m[1][0];
				m[1][1] = m[1][1] - m[0][1] * m[1][0];
				m[1][2] = m[1][2] - m[0][2] * m[1][0];
				m[1][3] = m[1][3] - m[0][3] * m[1][0];
				im[2][0] = -im[0][0] * m[2][0];
				m[2][1] = m[2][1] - m[0][1] * m[2][0];
				m[2][2] = m[2][2] - m[0][2] * m[2][0];
				m[2][3] = m[2][3] - m[0][3] * m[2][0];
				im[3][0] = -im[0][0] * m[3][0];
				m[3][1] = m[3][1] - m[0][1] * m[3][0];
				m[3][2] = m[3][2] - m[0][2] * m[3][0];
				m[3][3] = m[3][3] - m[0][3] * m[3][0];

				// col 1
				im[1][1] = 1/m[1][1];
				// From the second pivot on, the pivot row's earlier inverse entries are scaled as
				// well, since they already carry values from previous eliminations.
				im[1][0] *= im[1][1];
				m[1][2] *= im[1][1];
				m[1][3] *= im[1][1];
				// Rows above the pivot only update inverse entries at or left of their own
				// diagonal, keeping the work to the lower triangle.
				im[0][0] = im[0][0] - im[1][0] * m[0][1];
				m[0][2] = m[0][2] - m[1][2] * m[0][1];
				m[0][3] = m[0][3] - m[1][3] * m[0][1];
				im[2][0] = im[2][0] - im[1][0] * m[2][1];
				im[2][1] = -im[1][1] * m[2][1];
				m[2][2] = m[2][2] - m[1][2] * m[2][1];
				m[2][3] = m[2][3] - m[1][3] * m[2][1];
				im[3][0] = im[3][0] - im[1][0] * m[3][1];
				im[3][1] = -im[1][1] * m[3][1];
				m[3][2] = m[3][2] - m[1][2] * m[3][1];
				m[3][3] = m[3][3] - m[1][3] * m[3][1];

				// col 2
				im[2][2] = 1/m[2][2];
				im[2][0] *= im[2][2];
				im[2][1] *= im[2][2];
				m[2][3] *= im[2][2];
				im[0][0] = im[0][0] - im[2][0] * m[0][2];
				m[0][3] = m[0][3] - m[2][3] * m[0][2];
				im[1][0] = im[1][0] - im[2][0] * m[1][2];
				im[1][1] = im[1][1] - im[2][1] * m[1][2];
				m[1][3] = m[1][3] - m[2][3] * m[1][2];
				im[3][0] = im[3][0] - im[2][0] * m[3][2];
				im[3][1] = im[3][1] - im[2][1] * m[3][2];
				im[3][2] = -im[2][2] * m[3][2];
				m[3][3] = m[3][3] - m[2][3] * m[3][2];

				// col 3
				im[3][3] = 1/m[3][3];
				im[3][0] *= im[3][3];
				im[3][1] *= im[3][3];
				im[3][2] *= im[3][3];
				im[0][0] = im[0][0] - im[3][0] * m[0][3];
				im[1][0] = im[1][0] - im[3][0] * m[1][3];
				im[1][1] = im[1][1] - im[3][1] * m[1][3];
				im[2][0] = im[2][0] - im[3][0] * m[2][3];
				im[2][1] = im[2][1] - im[3][1] * m[2][3];
				im[2][2] = im[2][2] - im[3][2] * m[2][3];

				// mirror lower triangle
				im[0][1] = im[1][0];
				// Copies the lower triangle upward, giving the caller a full symmetric block.
				im[0][2] = im[2][0];
				im[1][2] = im[2][1];
				im[0][3] = im[3][0];
				im[1][3] = im[3][1];
				im[2][3] = im[3][2];
				break;
			}
			// Same scheme with five pivots.
			case 5:{
				// col 0
				im[0][0] = 1/m[0][0];

				m[0][1] *= im[0][0];
				m[0][2] *= im[0][0];
				m[0][3] *= im[0][0];
				m[0][4] *= im[0][0];

				im[1][0] = -im[0][0] * m[1][0];
				m[1][1] = m[1][1] - m[0][1] * m[1][0];
				m[1][2] = m[1][2] - m[0][2] * m[1][0];
				m[1][3] = m[1][3] - m[0][3] * m[1][0];
				m[1][4] = m[1][4] - m[0][4] * m[1][0];
				im[2][0] = -im[0][0] * m[2][0];
				m[2][1] = m[2][1] - m[0][1] * m[2][0];
				m[2][2] = m[2][2] - m[0][2] * m[2][0];
				m[2][3] = m[2][3] - m[0][3] * m[2][0];
				m[2][4] = m[2][4] - m[0][4] * m[2][0];
				im[3][0] = -im[0][0] * m[3][0];
				m[3][1] = m[3][1] - m[0][1] * m[3][0];
				m[3][2] = m[3][2] - m[0][2] * m[3][0];
				m[3][3] = m[3][3] - m[0][3] * m[3][0];
				m[3][4] = m[3][4] - m[0][4] * m[3][0];
				im[4][0] = -im[0][0] * m[4][0];
				m[4][1] = m[4][1] - m[0][1] * m[4][0];
				m[4][2] = m[4][2] - m[0][2] * m[4][0];
				m[4][3] = m[4][3] - m[0][3] * m[4][0];
				m[4][4] = m[4][4] - m[0][4] * m[4][0];

				// col 1
				im[1][1] = 1/m[1][1];
				im[1][0] *= im[1][1];
				m[1][2] *= im[1][1];
				m[1][3] *= im[1][1];
				m[1][4] *= im[1][1];
				im[0][0] = im[0][0] - im[1][0] * m[0][1];
				m[0][2] = m[0][2] - m[1][2] * m[0][1];
				m[0][3] = m[0][3] - m[1][3] * m[0][1];
				m[0][4] = m[0][4] - m[1][4] * m[0][1];
				im[2][0] = im[2][0] - im[1][0] * m[2][1];
				im[2][1] = -im[1][1] * m[2][1];
				m[2][2] = m[2][2] - m[1][2] * m[2][1];
				m[2][3] = m[2][3] - m[1][3] * m[2][1];
				m[2][4] = m[2][4] - m[1][4] * m[2][1];
				im[3][0] = im[3][0] - im[1][0] * m[3][1];
				im[3][1] = -im[1][1] * m[3][1];
				m[3][2] = m[3][2] - m[1][2] * m[3][1];
				m[3][3] = m[3][3] - m[1][3] * m[3][1];
				m[3][4] = m[3][4] - m[1][4] * m[3][1];
				im[4][0] = im[4][0] - im[1][0] * m[4][1];
				im[4][1] = -im[1][1] * m[4][1];
				m[4][2] = m[4][2] - m[1][2] * m[4][1];
				m[4][3] = m[4][3] - m[1][3] * m[4][1];
				m[4][4] = m[4][4] - m[1][4] * m[4][1];

				// col 2
				im[2][2] = 1/m[2][2];
				im[2][0] *= im[2][2];
				im[2][1] *= im[2][2];
				m[2][3] *= im[2][2];
				m[2][4] *= im[2][2];
				im[0][0] = im[0][0] - im[2][0] * m[0][2];
				m[0][3] = m[0][3] - m[2][3] * m[0][2];
				m[0][4] = m[0][4] - m[2][4] * m[0][2];
				im[1][0] = im[1][0] - im[2][0] * m[1][2];
				im[1][1] = im[1][1] - im[2][1] * m[1][2];
				m[1][3] = m[1][3] - m[2][3] * m[1][2];
				m[1][4] = m[1][4] - m[2][4] * m[1][2];
				im[3][0] = im[3][0] - im[2][0] * m[3][2];
				im[3][1] = im[3][1] - im[2][1] * m[3][2];
				im[3][2] = -im[2][2] * m[3][2];
				m[3][3] = m[3][3] - m[2][3] * m[3][2];
				m[3][4] = m[3][4] - m[2][4] * m[3][2];
				im[4][0] = im[4][0] - im[2][0] * m[4][2];
				im[4][1] = im[4][1] - im[2][1] * m[4][2];
				im[4][2] = -im[2][2] * m[4][2];
				m[4][3] = m[4][3] - m[2][3] * m[4][2];
				m[4][4] = m[4][4] - m[2][4] * m[4][2];

				// col 3
				im[3][3] = 1/m[3][3];
				im[3][0] *= im[3][3];
				im[3][1] *= im[3][3];
				im[3][2] *= im[3][3];
				m[3][4] *= im[3][3];
				im[0][0] = im[0][0] - im[3][0] * m[0][3];
				m[0][4] = m[0][4] - m[3][4] * m[0][3];
				im[1][0] = im[1][0] - im[3][0] * m[1][3];
				im[1][1] = im[1][1] - im[3][1] * m[1][3];
				m[1][4] = m[1][4] - m[3][4] * m[1][3];
				im[2][0] = im[2][0] - im[3][0] * m[2][3];
				im[2][1] = im[2][1] - im[3][1] * m[2][3];
				im[2][2] = im[2][2] - im[3][2] * m[2][3];
				m[2][4] = m[2][4] - m[3][4] * m[2][3];
				im[4][0] = im[4][0] - im[3][0] * m[4][3];
				im[4][1] = im[4][1] - im[3][1] * m[4][3];
				im[4][2] = im[4][2] - im[3][2] * m[4][3];
				im[4][3] = -im[3][3] * m[4][3];
				m[4][4] = m[4][4] - m[3][4] * m[4][3];

				// col 4
				im[4][4] = 1/m[4][4];
				im[4][0] *= im[4][4];
				im[4][1] *= im[4][4];
				im[4][2] *= im[4][4];
				im[4][3] *= im[4][4];
				im[0][0] = im[0][0] - im[4][0] * m[0][4];
				im[1][0] = im[1][0] - im[4][0] * m[1][4];
				im[1][1] = im[1][1] - im[4][1] * m[1][4];
				im[2][0] = im[2][0] - im[4][0] * m[2][4];
				im[2][1] = im[2][1] - im[4][1] * m[2][4];
				im[2][2] = im[2][2] - im[4][2] * m[2][4];
				im[3][0] = im[3][0] - im[4][0] * m[3][4];
				im[3][1] = im[3][1] - im[4][1] * m[3][4];
				im[3][2] = im[3][2] - im[4][2] * m[3][4];
				im[3][3] = im[3][3] - im[4][3] * m[3][4];

				// mirror lower triangle
				im[0][1] = im[1][0];
				im[0][2] = im[2][0];
				im[1][2] = im[2][1];
				im[0][3] = im[3][0];
				im[1][3] = im[3][1];
				im[2][3] = im[3][2];
				im[0][4] = im[4][0];
				im[1][4] = im[4][1];
				im[2][4] = im[4][2];
				im[3][4] = im[4][3];
				break;
			}
			// Same scheme with six pivots.
			case 6:{
				// col 0
				im[0][0] = 1/m[0][0];

				m[0][1] *= im[0][0];
				m[0][2] *= im[0][0];
				m[0][3] *= im[0][0];
				m[0][4] *= im[0][0];
				m[0][5] *= im[0][0];

				im[1][0] = -im[0][0] * m[1][0];
				m[1][1] = m[1][1] - m[0][1] * m[1][0];
				m[1][2] = m[1][2] - m[0][2] * m[1][0];
				m[1][3] = m[1][3] - m[0][3] * m[1][0];
				m[1][4] = m[1][4] - m[0][4] * m[1][0];
				m[1][5] = m[1][5] - m[0][5] * m[1][0];
				im[2][0] = -im[0][0] * m[2][0];
				m[2][1] = m[2][1] - m[0][1] * m[2][0];
				m[2][2] = m[2][2] - m[0][2] * m[2][0];
				m[2][3] = m[2][3] - m[0][3] * m[2][0];
				m[2][4] = m[2][4] - m[0][4] * m[2][0];
				m[2][5] = m[2][5] - m[0][5] * m[2][0];
				im[3][0] = -im[0][0] * m[3][0];
				m[3][1] = m[3][1] - m[0][1] * m[3][0];
				m[3][2] = m[3][2] - m[0][2] * m[3][0];
				m[3][3] = m[3][3] - m[0][3] * m[3][0];
				m[3][4] = m[3][4] - m[0][4] * m[3][0];
				m[3][5] = m[3][5] - m[0][5] * m[3][0];
				im[4][0] = -im[0][0] * m[4][0];
				m[4][1] = m[4][1] - m[0][1] * m[4][0];
				m[4][2] = m[4][2] - m[0][2] * m[4][0];
				m[4][3] = m[4][3] - m[0][3] * m[4][0];
				m[4][4] = m[4][4] - m[0][4] * m[4][0];
				m[4][5] = m[4][5] - m[0][5] * m[4][0];
				im[5][0] = -im[0][0] * m[5][0];
				m[5][1] = m[5][1] - m[0][1] * m[5][0];
				m[5][2] = m[5][2] - m[0][2] * m[5][0];
				m[5][3] = m[5][3] - m[0][3] * m[5][0];
				m[5][4] = m[5][4] - m[0][4] * m[5][0];
				m[5][5] = m[5][5] - m[0][5] * m[5][0];

				// col 1
				im[1][1] = 1/m[1][1];
				im[1][0] *= im[1][1];
				m[1][2] *= im[1][1];
				m[1][3] *= im[1][1];
				m[1][4] *= im[1][1];
				m[1][5] *= im[1][1];
				im[0][0] = im[0][0] - im[1][0] * m[0][1];
				m[0][2] = m[0][2] - m[1][2] * m[0][1];
				m[0][3] = m[0][3] - m[1][3] * m[0][1];
				m[0][4] = m[0][4] - m[1][4] * m[0][1];
				m[0][5] = m[0][5] - m[1][5] * m[0][1];
				im[2][0] = im[2][0] - im[1][0] * m[2][1];
				im[2][1] = -im[1][1] * m[2][1];
				m[2][2] = m[2][2] - m[1][2] * m[2][1];
				m[2][3] = m[2][3] - m[1][3] * m[2][1];
				m[2][4] = m[2][4] - m[1][4] * m[2][1];
				m[2][5] = m[2][5] - m[1][5] * m[2][1];
				im[3][0] = im[3][0] - im[1][0] * m[3][1];
				im[3][1] = -im[1][1] * m[3][1];
				m[3][2] = m[3][2] - m[1][2] * m[3][1];
				m[3][3] = m[3][3] - m[1][3] * m[3][1];
				m[3][4] = m[3][4] - m[1][4] * m[3][1];
				m[3][5] = m[3][5] - m[1][5] * m[3][1];
				im[4][0] = im[4][0] - im[1][0] * m[4][1];
				im[4][1] = -im[1][1] * m[4][1];
				m[4][2] = m[4][2] - m[1][2] * m[4][1];
				m[4][3] = m[4][3] - m[1][3] * m[4][1];
				m[4][4] = m[4][4] - m[1][4] * m[4][1];
				m[4][5] = m[4][5] - m[1][5] * m[4][1];
				im[5][0] = im[5][0] - im[1][0] * m[5][1];
				im[5][1] = -im[1][1] * m[5][1];
				m[5][2] = m[5][2] - m[1][2] * m[5][1];
				m[5][3] = m[5][3] - m[1][3] * m[5][1];
				m[5][4] = m[5][4] - m[1][4] * m[5][1];
				m[5][5] = m[5][5] - m[1][5] * m[5][1];

				// col 2
				im[2][2] = 1/m[2][2];
				im[2][0] *= im[2][2];
				im[2][1] *= im[2][2];
				m[2][3] *= im[2][2];
				m[2][4] *= im[2][2];
				m[2][5] *= im[2][2];
				im[0][0] = im[0][0] - im[2][0] * m[0][2];
				m[0][3] = m[0][3] - m[2][3] * m[0][2];
				m[0][4] = m[0][4] - m[2][4] * m[0][2];
				m[0][5] = m[0][5] - m[2][5] * m[0][2];
				im[1][0] = im[1][0] - im[2][0] * m[1][2];
				im[1][1] = im[1][1] - im[2][1] * m[1][2];
				m[1][3] = m[1][3] - m[2][3] * m[1][2];
				m[1][4] = m[1][4] - m[2][4] * m[1][2];
				m[1][5] = m[1][5] - m[2][5] * m[1][2];
				im[3][0] = im[3][0] - im[2][0] * m[3][2];
				im[3][1] = im[3][1] - im[2][1] * m[3][2];
				im[3][2] = -im[2][2] * m[3][2];
				m[3][3] = m[3][3] - m[2][3] * m[3][2];
				m[3][4] = m[3][4] - m[2][4] * m[3][2];
				m[3][5] = m[3][5] - m[2][5] * m[3][2];
				im[4][0] = im[4][0] - im[2][0] * m[4][2];
				im[4][1] = im[4][1] - im[2][1] * m[4][2];
				im[4][2] = -im[2][2] * m[4][2];
				m[4][3] = m[4][3] - m[2][3] * m[4][2];
				m[4][4] = m[4][4] - m[2][4] * m[4][2];
				m[4][5] = m[4][5] - m[2][5] * m[4][2];
				im[5][0] = im[5][0] - im[2][0] * m[5][2];
				im[5][1] = im[5][1] - im[2][1] * m[5][2];
				im[5][2] = -im[2][2] * m[5][2];
				m[5][3] = m[5][3] - m[2][3] * m[5][2];
				m[5][4] = m[5][4] - m[2][4] * m[5][2];
				m[5][5] = m[5][5] - m[2][5] * m[5][2];

				// col 3
				im[3][3] = 1/m[3][3];
				im[3][0] *= im[3][3];
				im[3][1] *= im[3][3];
				im[3][2] *= im[3][3];
				m[3][4] *= im[3][3];
				m[3][5] *= im[3][3];
				im[0][0] = im[0][0] - im[3][0] * m[0][3];
				m[0][4] = m[0][4] - m[3][4] * m[0][3];
				m[0][5] = m[0][5] - m[3][5] * m[0][3];
				im[1][0] = im[1][0] - im[3][0] * m[1][3];
				im[1][1] = im[1][1] - im[3][1] * m[1][3];
				m[1][4] = m[1][4] - m[3][4] * m[1][3];
				m[1][5] = m[1][5] - m[3][5] * m[1][3];
				im[2][0] = im[2][0] - im[3][0] * m[2][3];
				im[2][1] = im[2][1] - im[3][1] * m[2][3];
				im[2][2] = im[2][2] - im[3][2] * m[2][3];
				m[2][4] = m[2][4] - m[3][4] * m[2][3];
				m[2][5] = m[2][5] - m[3][5] * m[2][3];
				im[4][0] = im[4][0] - im[3][0] * m[4][3];
				im[4][1] = im[4][1] - im[3][1] * m[4][3];
				im[4][2] = im[4][2] - im[3][2] * m[4][3];
				im[4][3] = -im[3][3] * m[4][3];
				m[4][4] = m[4][4] - m[3][4] * m[4][3];
				m[4][5] = m[4][5] - m[3][5] * m[4][3];
				im[5][0] = im[5][0] - im[3][0] * m[5][3];
				im[5][1] = im[5][1] - im[3][1] * m[5][3];
				im[5][2] = im[5][2] - im[3][2] * m[5][3];
				im[5][3] = -im[3][3] * m[5][3];
				m[5][4] = m[5][4] - m[3][4] * m[5][3];
				m[5][5] = m[5][5] - m[3][5] * m[5][3];

				// col 4
				im[4][4] = 1/m[4][4];
				im[4][0] *= im[4][4];
				im[4][1] *= im[4][4];
				im[4][2] *= im[4][4];
				im[4][3] *= im[4][4];
				m[4][5] *= im[4][4];
				im[0][0] = im[0][0] - im[4][0] * m[0][4];
				m[0][5] = m[0][5] - m[4][5] * m[0][4];
				im[1][0] = im[1][0] - im[4][0] * m[1][4];
				im[1][1] = im[1][1] - im[4][1] * m[1][4];
				m[1][5] = m[1][5] - m[4][5] * m[1][4];
				im[2][0] = im[2][0] - im[4][0] * m[2][4];
				im[2][1] = im[2][1] - im[4][1] * m[2][4];
				im[2][2] = im[2][2] - im[4][2] * m[2][4];
				m[2][5] = m[2][5] - m[4][5] * m[2][4];
				im[3][0] = im[3][0] - im[4][0] * m[3][4];
				im[3][1] = im[3][1] - im[4][1] * m[3][4];
				im[3][2] = im[3][2] - im[4][2] * m[3][4];
				im[3][3] = im[3][3] - im[4][3] * m[3][4];
				m[3][5] = m[3][5] - m[4][5] * m[3][4];
				im[5][0] = im[5][0] - im[4][0] * m[5][4];
				im[5][1] = im[5][1] - im[4][1] * m[5][4];
				im[5][2] = im[5][2] - im[4][2] * m[5][4];
				im[5][3] = im[5][3] - im[4][3] * m[5][4];
				im[5][4] = -im[4][4] * m[5][4];
				m[5][5] = m[5][5] - m[4][5] * m[5][4];

				// col 5
				im[5][5] = 1/m[5][5];
				im[5][0] *= im[5][5];
				im[5][1] *= im[5][5];
				im[5][2] *= im[5][5];
				im[5][3] *= im[5][5];
				im[5][4] *= im[5][5];
				im[0][0] = im[0][0] - im[5][0] * m[0][5];
				im[1][0] = im[1][0] - im[5][0] * m[1][5];
				im[1][1] = im[1][1] - im[5][1] * m[1][5];
				im[2][0] = im[2][0] - im[5][0] * m[2][5];
				im[2][1] = im[2][1] - im[5][1] * m[2][5];
				im[2][2] = im[2][2] - im[5][2] * m[2][5];
				im[3][0] = im[3][0] - im[5][0] * m[3][5];
				im[3][1] = im[3][1] - im[5][1] * m[3][5];
				im[3][2] = im[3][2] - im[5][2] * m[3][5];
				im[3][3] = im[3][3] - im[5][3] * m[3][5];
				im[4][0] = im[4][0] - im[5][0] * m[4][5];
				im[4][1] = im[4][1] - im[5][1] * m[4][5];
				im[4][2] = im[4][2] - im[5][2] * m[4][5];
				im[4][3] = im[4][3] - im[5][3] * m[4][5];
				im[4][4] = im[4][4] - im[5][4] * m[4][5];

				// mirror lower triangle
				im[0][1] = im[1][0];
				im[0][2] = im[2][0];
				im[1][2] = im[2][1];
				im[0][3] = im[3][0];
				im[1][3] = im[3][1];
				im[2][3] = im[3][2];
				im[0][4] = im[4][0];
				im[1][4] = im[4][1];
				im[2][4] = im[4][2];
				im[3][4] = im[4][3];
				im[0][5] = im[5][0];
				im[1][5] = im[5][1];
				im[2][5] = im[5][2];
				im[3][5] = im[5][3];
				im[4][5] = im[5][4];
				break;
			}
			// Trace for the 2x2 matrix [[2,1],[1,2]]: pivot 0 gives im00=0.5, m01=0.5, im10=-0.5,
			// m11=1.5. Pivot 1 gives im11=0.667, im10=-0.333, im00=0.5+0.333*0.5=0.667, which
			// matches 1/3*[[2,-1],[-1,2]].
			default:{
			// gauss jordan
			for(int k=0; k<size; k++){
				// There is no row exchange, so each pivot must be nonzero. A zero pivot gives
				// infinities or NaN in double arithmetic rather than an exception, and these
				// spread through the block.
				im[k][k] = 1/m[k][k];
				for(int i=0; i<k; i++)
					im[k][i] *= im[k][k];
				for(int i=k+1; i<size; i++)
					m[k][i] *= im[k][k];

				// For rows above the pivot, j runs only to i, so inverse entries above the
				// diagonal stay unwritten until mirroring.
				for(int i=0; i<k; i++){
					for(int j=0; j<i+1; j++)
						im[i][j] -= im[k][j] * m[i][k];
					for(int j=k+1; j<size; j++)
						m[i][j] -= m[k][j] *  m[i][k];
				}	

				// For rows below the pivot, the new inverse column entry is set directly, because
				// this is its first write for column k.
				for(int i=k+1; i<size; i++){
					for(int j=0; j<k; j++)
						im[i][j] -= im[k][j] *  m[i][k];
					im[i][k] = -im[k][k] * m[i][k];
					for(int j=k+1; j<size; j++)
						m[i][j] -= m[k][j] * m[i][k];
				}	
			}

			// mirror lower triangle
			for(int k=1; k<size; k++)
				for(int i=0; i<k; i++)
					im[i][k] = im[k][i];
			}
		}
	}
	
	// collect data
	public void assemble(ContactPool pool, SolverNode[] elements){
		
		// Uses the first pool.next contacts. That count must not exceed size, and elements needs
		// at least that many nodes; rows and columns beyond it keep whatever earlier calls left.
		int elementCount = pool.next;
		
		// Every contact in the pool shares these two bodies, so their mass and inertia are read
		// once, outside the loops.
		AxisList body1 = pool.owner;
		AxisList body2 = pool.ownerSet;
		
		// These scalar and matrix values are applied to the A and B sides of each contact
		// respectively.
		double bodyInvMass1 = body1.inverseMass;
		double bodyInvMass2 = body2.inverseMass;
		
		Matrix3 bodyInvInertia1 = body1.inverseInertia;
		Matrix3 bodyInvInertia2 = body2.inverseInertia;
		
		
		// update local inverse mass matrices (per body per contact)
		for(int i=0; i<elementCount; i++){
			// The first pass stores, per contact, its jacobian rows multiplied by the bodies'
			// inverse mass and inertia into the node's accA to accD. The second pass reuses them
			// for every pair.
			Manifold2 manifold = pool.contacts[i].manifold;
			SolverNode node = elements[i];
			
			// Runs before hasLowerLimit and hasUpperLimit are queried for this contact.
			manifold.updateFlags();
			
			// separating axis / point jacobian
			if(manifold.hasLowerLimit()){
				// The linear parts are included only when hasLowerLimit is true; otherwise they
				// are zeroed, so the dot products below lose these terms.
				Capsule2.scale(node.accA, manifold.linearA, bodyInvMass1);
				Capsule2.scale(node.accB, manifold.linearB, bodyInvMass2);
			}else{
				Capsule2.setZero(node.accA);
				Capsule2.setZero(node.accB);
			}
			
			// angular jacobian
			if(manifold.hasUpperLimit()){				
				// The angular parts are handled the same way, gated by hasUpperLimit.
				Capsule2.rotate(node.accC, manifold.angularA, bodyInvInertia1);
				Capsule2.rotate(node.accD, manifold.angularB, bodyInvInertia2);
			}else{
				Capsule2.setZero(node.accC);
				Capsule2.setZero(node.accD);
			}
		}		
		
		// update local inverse mass matrix between all bodies per contact
		for(int i=0; i<elementCount; i++){
			// Entry (i, j) pairs contact i's jacobian rows with contact j's stored accA to accD,
			// i.e. J_i * invM * J_j^T summed over both bodies.
			Manifold2 manifold = pool.contacts[i].manifold;
			for(int j=0; j<elementCount; j++){
				SolverNode node = elements[j];
				
				// Every one of the four dot products contributes, and a zeroed acc vector makes
				// its term zero.
				double entry =	Capsule2.dot( manifold.linearA , node.accA ) 			// separating axis / point 					
							+ Capsule2.dot( manifold.angularA , node.accC )			// angular 	axes								
							+ Capsule2.dot( manifold.linearB , node.accB ) 		 	
							+ Capsule2.dot( manifold.angularB , node.accD );

				// Diagonal entries get contacts[i].normalY added in inverseMass only, while mass
				// keeps the bare value.
				if(i == j){
					inverseMass[i][j] = entry + pool.contacts[i].normalY;
					mass[i][j] = entry;
					
					// The node keeps reciprocals of both diagonal forms: lambdaN from the
					// regularized value and lambdaT from the bare one.
					elements[i].lambdaN = entry + pool.contacts[i].normalY;
					elements[i].lambdaT = entry;
					
					// A zero diagonal is left as 0 instead of being inverted, so a contact with no
					// active jacobian terms yields 0 rather than infinity.
					if(elements[i].lambdaN != 0)
						elements[i].lambdaN = 1/elements[i].lambdaN;
						
					if(elements[i].lambdaT != 0)
						elements[i].lambdaT = 1 / elements[i].lambdaT;
				}
				else{
					// Both mirror cells are written together; the later visit of (j, i) writes
					// them again with its own dot product.
					inverseMass[i][j] = entry;
					inverseMass[j][i] = entry;	// symmetric matrix

					mass[i][j] = entry;
					mass[j][i] = entry;
				}
			}
		}
			
		// inverseMass has just changed, so every cached block is stale and must be recomputed on
		// next request.
		clearCache();
	}
	
	/**
	 * Returns the inverse of the principal submatrix for the given rows. The indices must be
	 * distinct and below size, and indexCount must equal the number of distinct indices, or the
	 * preallocated block has the wrong dimension. The returned array is the cache's own storage.
	 */
	public double[][] submatrixInverse(int indices[], int indexCount){
		// bitmask of the selected indices
		int id = 0;
		// Example: indices {0, 2, 3} give id 1+4+8 = 13, whose block is 3x3. Order is ignored, so
		// a cached block keeps the row order of the call that computed it; pass indices in a
		// consistent order.
		for(int i=0; i<indexCount; i++)
			id |= (1 << indices[i]);
		
		// check if cached result can be reused
		if(computed[id])
			return inverses[id];
		
		// invert a submatrix
		invertSubmatrix(id, indices, indexCount);
		// The flag is set only after inversion, so a later call with the same set skips the
		// elimination until clearCache runs.
		computed[id] = true;
		
		return inverses[id];
		
	}
	
	/**
	 * Only the flags are reset; the blocks keep their old values and are overwritten when
	 * recomputed.
	 */
	public void clearCache(){
		for(int i=0; i<this.subsetCount; i++)
			computed[i] = false;
	}
	
	/**
	 * Fetches every subset through submatrixInverse, so printing also computes and caches every
	 * block not yet valid.
	 */
	public void printDebug(){
		System.out.println("inverse mass matrix:");
		printMatrix(this.inverseMass);
		
		for(int i=0; i<subsetCount; i++){
			System.out.println("mass submatrix of id "+i+":");
			// The block length equals the id's bit count, which sizes the index list rebuilt
			// below.
			int setSize = inverses[i].length;
			int s[] = new int[setSize];
			
			int ptr = 0;
			// Rebuilds the ascending index list from the id's bits, e.g. id 13 gives [0, 2, 3].
			for(int j=0; j<this.size; j++)
				if((i & (1 << j)) != 0)
					s[ptr++] = j;
				
			System.out.println("(indices: "+Arrays.toString(s)+")");
			// For id 0 the list is empty and the default elimination loop does nothing, leaving
			// the 0x0 block.
			printMatrix(submatrixInverse(s, s.length));
		}
	}
	
	public void printMatrix(double m[][]){
		// A matrix with no rows prints as a single placeholder line instead of nothing.
		if(m.length == 0){
			System.out.println("| |");
		}else{
			for(int i=0; i<m.length; i++)
				System.out.println(Arrays.toString(m[i]));
		}
	}
}
