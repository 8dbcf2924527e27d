/*
 * Holds a 2D affine transform as a 3x3 matrix. Its top two rows are per-instance fields, while its
 * bottom row m31, m32, m33 is static and shared by every instance. Setters, the compose methods
 * and invert modify this instance and return it for chaining. translate, scale, rotate and
 * getInverse reuse the static tmp_Transform. getScale, getTranslation and the float-argument
 * transform methods return the static tmpVector, so a result must be copied before the next such
 * call.
 */
package org.dornenor.simphy.gfx.math;

import java.awt.geom.AffineTransform;

public class Transform {
	public float m11 = 1, m12 = 0, m13 = 0;
	public float m21 = 0, m22 = 1, m23 = 0;

	/**
	 * Static, so every instance shares one bottom row; the nine-argument constructor and set never
	 * write these from their arguments.
	 */
	public static float m31 = 0, m32 = 0, m33 = 1;

	/**
	 * Shared by every toGLArray call; only its first six entries are ever rewritten.
	 */
	public static float[] glArray = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

	private static Transform tmp_Transform = new Transform();
	private static Vector2 tmpVector = new Vector2();
	
	
	public Transform() {
		
	}
	
	public Transform(float m11, float m12, float m13, float m21, float m22, float m23, float m31, float m32, float m33){
		this.m11 = m11;  this.m12 = m12;  this.m13 = m13;
		this.m21 = m21;  this.m22 = m22;  this.m23 = m23;
	}
	
	/**
	 * Arguments come column by column (m11, m21, then m12, m22, then m13, m23), the same order as
	 * AffineTransform's constructor.
	 */
	public Transform(float m11,float m21,float m12, float m22,float m13, float m23){
		this.m11 = m11; this.m21 = m21;
		this.m12 = m12; this.m22 = m22;
		this.m13 = m13; this.m23 = m23;
	}
	
	public String toString() {
		return String.format("[%f,%f,%f\n %f,%f,%f\n %f,%f,%f]", this.m11, this.m12, this.m13, this.m21, this.m22, this.m23, this.m31, this.m32, this.m33);
	}
	
	/**
	 * Compares only the per-instance rows; the shared bottom row is not checked.
	 */
	public boolean isIdentity() {
		if(m11 != 1 || m12 != 0 || m13 != 0)
			return false;
		if(m21 != 0 || m22 != 1 || m23 != 0)
			return false;
		return true;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null || !(obj instanceof Transform))
			return false;
		
		Transform other = (Transform) obj;
		
		if(m11 != other.m11 || m11 != other.m11 || m12 != other.m12 || m13 != other.m13)
			return false;
		if(m21 != other.m21 || m22 != other.m22 || m23 != other.m23)
			return false;
		else
			return true;	
	}
	
	public Transform set(float m11, float m12, float m13, 
			   float m21, float m22, float m23,
			   float m31, float m32, float m33){
		this.m11 = m11;  this.m12 = m12;  this.m13 = m13;
		this.m21 = m21;  this.m22 = m22;  this.m23 = m23;
		// invariant m31 = m32 = 0, m33 = 1
		return this;
	}
	
	public Transform set(float m11,float m21,float m12, float m22,float m13, float m23){
		this.m11 = m11; this.m21 = m21;
		this.m12 = m12; this.m22 = m22;
		this.m13 = m13; this.m23 = m23;
		return this;
	}
	
	public Transform set(Transform T){
		m11 = T.m11; m21 = T.m21;
		m12 = T.m12; m22 = T.m22;
		m13 = T.m13; m23 = T.m23;
		return this;
	}
	
	public Transform copy(Transform src){
		Transform ret = (src != null)? src :new Transform();
		return ret.set(this);
	}
	
	public Transform setToIdentity(){
		return set(1, 0, 0, 0, 1, 0, 0, 0, 1);
	}
	
	public Transform setToRotate(float rads){
		float sin = (float) Math.sin(rads);
		float cos = (float) Math.cos(rads);
		return set(cos, -sin, 0, sin, cos, 0, 0, 0, 1);
	}
	
	/**
	 * Takes atan2 of the first column; after setToRotate(pi/2), m21 = 1 and m11 is about 0, giving
	 * pi/2. A positive scaleX does not change the result.
	 */
	public float getRotationAngle(){
		return (float) Math.atan2(m21, m11);
	}
	
	public Transform setToScale(float scaleX, float scaleY) {
		return set(scaleX, 0, 0, 0, scaleY, 0, 0,  0, 1);
	}
	
	public Transform setToScale(float scaleX) {
		return set(scaleX, 0, 0, 0, scaleX, 0, 0,  0, 1);
	}
	
	/** Returns the direction (1, 1) transformed by this matrix, in a shared temporary vector.
	 */
	public Vector2 getScale() {
		tmpVector.set(1, 1);
		transformDir(tmpVector);
		return tmpVector;
	}
	
	public Transform setToTranslate(float x, float y){
		return set(1, 0, x, 0, 1, y, 0, 0, 1);
	}
	
	/** Returns the translation part of this matrix, in a shared temporary vector.
	 */
	public Vector2 getTranslation() {
		return tmpVector.set(m13,m23);
	}
	
	/**
	 * Each column of the rotation is multiplied by its own scale factor. For example, rotation
	 * pi/2 with scale (2, 3) gives m11 about 0, m12 = -3, m21 = 2, m22 about 0.
	 */
	public Transform setToTrnRotScl(float positionX, float positionY, float rotation, float scaleX, float scaleY) {
		m13 = positionX;
		m23 = positionY;
		if (rotation == 0) {
			m11 = scaleX;
			m12 = 0;
			m21 = 0;
			m22 = scaleY;
		} else {
			float sin = (float)Math.sin(rotation);
			float cos = (float)Math.cos(rotation);
			m11 = cos * scaleX;
			m12 = -sin * scaleY;
			m21 = sin * scaleX;
			m22 = cos * scaleY;
		}

		return this;
	}
	
	public Transform setToTrnRotScl(Vector2 position, float rotation, Vector2 scale) {
		return setToTrnRotScl(position.x, position.y, rotation, scale.x, scale.y);
	}
	
	/** Sets this transform to this * T.
	 */
	public Transform transform(Transform T){
		// All arguments are computed from the old fields before set writes any of them, so no
		// temporary is needed. With T on the right, translate, scale and rotate act in the local
		// frame: scale 2 followed by translate(3, 0) gives m13 = 6.
		return this.set(m11*T.m11 + m12*T.m21 + 0*0, m11*T.m12 + m12*T.m22 + 0*0, m11*T.m13 + m12*T.m23 + m13, 
						m21*T.m11 + m22*T.m21 + 0*0, m21*T.m12 + m22*T.m22 + 0*0, m21*T.m13 + m22*T.m23 + m23,
						0,						   0,					   1				);
	}
	
	/** Sets this transform to T * this.
	 */
	public Transform preMul(Transform T){
		return this.set(T.m11*m11 + T.m12*m21 + 0*0, T.m11*m12 + T.m12*m22 + 0*0, T.m11*m13 + T.m12*m23 + T.m13, 
				 		T.m21*m11 + T.m22*m21 + 0*0, T.m21*m12 + T.m22*m22 + 0*0, T.m21*m13 + T.m22*m23 + T.m23,
				 		0,						   0,					   1	);
	}
	
	public Transform multiply(float scalar){
		m11 *= scalar; m12 *= scalar; m13 *= scalar;
		m21 *= scalar; m22 *= scalar; m23 *= scalar; 
		return this;
	}
	
	public Transform divide(float scalar){
		m11 /= scalar; m12 /= scalar; m13 /= scalar;
		m21 /= scalar; m22 /= scalar; m23 /= scalar; 
		return this;
	}
	
	public Transform translate(float x, float y){
		return transform(tmp_Transform.setToTranslate(x,y));
	}
	
	public Transform scale(float scaleX, float scaleY) {
		return transform(tmp_Transform.setToScale(scaleX, scaleY));
	}
	
	public Transform scale(float scaleX) {
		return transform(tmp_Transform.setToScale(scaleX, scaleX));
	}
	
	public Transform rotate(float rads){
		return transform(tmp_Transform.setToRotate(rads));
	}
	
	public float getDeterminant(){ return m11 * m22 - m21 * m12; }
	
	/**
	 * Returns the shared tmp_Transform, which the next translate, scale, rotate or
	 * getInverse call overwrites.
	 */
	public Transform getInverse(){
		tmp_Transform.set(this);
		return tmp_Transform.invert();
	}
	
	/**
	 * Divides the adjugate by the determinant, taking the third column from the static bottom row;
	 * a zero determinant yields infinite or NaN entries. For example, scale (2, 4) has det 8 and
	 * adjugate diagonal (4, 2), giving (0.5, 0.25).
	 */
	public Transform invert(){
		float det = getDeterminant();
		return this.set( m22*m33 - m23*m32,  m13*m32 - m12*m33,  m12*m23 - m13*m22,
						m23*m31 - m21*m33,  m11*m33 - m13*m31,  m13*m21 - m11*m23,
					    0, 0, 1).divide(det);
	}
	
	public Vector3 transform(Vector3 vec){
		float x = vec.x;
		vec.x = m11*vec.x + m12*vec.y + m13;
		vec.y = m21*x + m22*vec.y + m23;
		vec.z = m31*x + m32*vec.y + m33;
		return vec;
	}
	
	public Vector2 transform(Vector2 vec) {
		// x is saved because vec.x is overwritten before y is computed.
		float x = vec.x;
		vec.x = m11*vec.x + m12*vec.y + m13;
		vec.y = m21*x + m22*vec.y + m23;
		return vec;
	}
	
	/**
	 * Returns the shared tmpVector, which the next call that uses it overwrites.
	 */
	public Vector2 transform(float vx, float vy) {
		return tmpVector.set(m11*vx + m12*vy + m13, m21*vx + m22*vy + m23);
	}
	
	/**
	 * Applies only the linear part and skips m13 and m23, so it suits directions and offsets.
	 */
	public Vector2 transformDir(Vector2 vec) {
		float x = vec.x;
		vec.x = m11*vec.x + m12*vec.y;
		vec.y = m21*x + m22*vec.y;
		return vec;
	}
	
	public Vector2 transformDir(float vx, float vy) {
		return tmpVector.set(m11*vx + m12*vy, m21*vx + m22*vy);
	}

	public static void main(String[] args) {
		System.out.println("Mat3 I =\n" + new Transform(1,0,0, 1,0,0));
		System.out.println("Mat3 I =\n" + new Transform());
		System.out.println("Mat3 T =\n" + new Transform().setToTranslate(5,5));
		System.out.println("Mat3 S =\n" + new Transform().setToScale(5,5));
		System.out.println("Mat3 R =\n" + new Transform().setToRotate((float)Math.PI/3));
	
		System.out.println("Vec2 v" + new Vector2(1,0));
		System.out.println("Vec2 vT" + new Transform().setToTranslate(5,5).transform(1,0));
		System.out.println("Vec2 vS" + new Transform().setToScale(5,5).transform(1, 1));
		System.out.println("Vec2 vR" + new Transform().setToRotate((float)Math.PI/3).transform(1,0));
		
	}
	
	/**
	 * AffineTransform's constructor takes m00, m10, m01, m11, m02, m12, one column at a time, so
	 * m21 is passed second.
	 */
	public AffineTransform toAffineTransForm(){
		return new AffineTransform(m11, m21, m12, m22, m13, m23);
		
	}
	
	/**
	 * Fills the shared array row by row and returns it, so callers must copy it before the next
	 * call; the last three slots keep their initial 0, 0, 1.
	 */
	public float[] toGLArray(){
		glArray[0] = m11; glArray[1] = m12; glArray[2] = m13;
		glArray[3] = m21; glArray[4] = m22; glArray[5] = m23;
		return glArray;
	}
	
	
}
