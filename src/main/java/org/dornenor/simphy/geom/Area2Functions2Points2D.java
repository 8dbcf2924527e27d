package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;

import unnamed.DynamicShape2D;
import unnamed.SimplePolygon2D;

/**
 * The only constructor always throws, so neither this class nor any subclass can ever be
 * instantiated.
 */
public class Area2Functions2Points2D extends Shape2D{

	DynamicShape2D function1, function2, point1, point2;
	SimplePolygon2D area;

	// This shape was built from sources that failed to compile, so every entry point raises an Error.
	public Area2Functions2Points2D(DynamicShape2D function1, DynamicShape2D function2,
			DynamicShape2D point1, DynamicShape2D point2) {
		// The superclass constructor runs before the throw, so any side effects it has still take
		// place.
		super();
		// java.lang.Error is not an Exception, so catch (Exception) blocks, such as those around
		// offset parsing in AngleMeasure2D, do not intercept it.
		throw new Error("Unresolved compilation problems: \n\tThe import math cannot be resolved\n\tThe import math cannot be resolved\n\tThe import math cannot be resolved\n\tThe import dynamic cannot be resolved\n\tThe type Area2Functions2Points2D must implement the inherited abstract method Shape2D.distance(Vector2)\n\tThe type Area2Functions2Points2D must implement the inherited abstract method Shape2D.getEquation()\n\tThe type Area2Functions2Points2D must implement the inherited abstract method Shape2D.isSnapped(Vector2)\n\tThe type Area2Functions2Points2D must implement the inherited abstract method Shape2D.getShapeInfo()\n\tThe type Area2Functions2Points2D must implement the inherited abstract method Shape2D.render(GL2)\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tSimplePolygon2D cannot be resolved to a type\n\tSimplePolygon2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tCannot invoke trimToSize() on the array type Shape2D[]\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tThe method getShape() of type Area2Functions2Points2D must override or implement a supertype method\n\tSimplePolygon2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tdefined cannot be resolved or is not a field\n\tSimplePolygon2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tIncompatible conditional operand types Shape2D and Function2D\n\tCannot cast from Shape2D to Function2D\n\tDynamicShape2D cannot be resolved to a type\n\tIncompatible conditional operand types Shape2D and Function2D\n\tCannot cast from Shape2D to Function2D\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tx cannot be resolved or is not a field\n\tx cannot be resolved or is not a field\n\tx cannot be resolved or is not a field\n\tx cannot be resolved or is not a field\n\tThe method getY(double) is undefined for the type Function2D\n\tThe method getY(double) is undefined for the type Function2D\n\tThe method getY(double) is undefined for the type Function2D\n\tThe method getY(double) is undefined for the type Function2D\n\tSimplePolygon2D cannot be resolved to a type\n\tSimplePolygon2D cannot be resolved to a type\n\tSimplePolygon2D cannot be resolved to a type\n\tSimplePolygon2D cannot be resolved to a type\n\tSimplePolygon2D cannot be resolved to a type\n\tdefined cannot be resolved or is not a field\n");
	}

	@Override
	public boolean isSnapped(Vector2 p) {
		// Returns false for every point.
		return false;
	}

	@Override
	public EquationInfo getEquation() {
		return null;
	}

	@Override
	public double distance(Vector2 p) {
		// Returns 0 for every point, whatever its position.
		return 0;
	}

	@Override
	public void render(GL2 gl2) {
	}

	@Override
	public String getShapeInfo() {

		return "Auto Area";
	}

	@Override
	public String getInfo() {
		// Always throws Error. It is not caught by handlers written for Exception.
		throw new Error("Unresolved compilation problems: \n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n");
	}

	public Shape2D getShape() {
		// Always throws Error, so no Shape2D is ever returned.
		throw new Error("Unresolved compilation problems: \n\tThe method getShape() of type Area2Functions2Points2D must override or implement a supertype method\n\tSimplePolygon2D cannot be resolved to a type\n");
	}

	@Override
	public void update() {
		// Always throws Error. Any update pass that reaches this shape is interrupted unless Error
		// or Throwable is caught.
		throw new Error("Unresolved compilation problems: \n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tdefined cannot be resolved or is not a field\n\tSimplePolygon2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tIncompatible conditional operand types Shape2D and Function2D\n\tCannot cast from Shape2D to Function2D\n\tDynamicShape2D cannot be resolved to a type\n\tIncompatible conditional operand types Shape2D and Function2D\n\tCannot cast from Shape2D to Function2D\n\tDynamicShape2D cannot be resolved to a type\n\tDynamicShape2D cannot be resolved to a type\n\tx cannot be resolved or is not a field\n\tx cannot be resolved or is not a field\n\tx cannot be resolved or is not a field\n\tx cannot be resolved or is not a field\n\tThe method getY(double) is undefined for the type Function2D\n\tThe method getY(double) is undefined for the type Function2D\n\tThe method getY(double) is undefined for the type Function2D\n\tThe method getY(double) is undefined for the type Function2D\n\tSimplePolygon2D cannot be resolved to a type\n\tSimplePolygon2D cannot be resolved to a type\n\tSimplePolygon2D cannot be resolved to a type\n\tSimplePolygon2D cannot be resolved to a type\n\tSimplePolygon2D cannot be resolved to a type\n\tdefined cannot be resolved or is not a field\n");
	}

}
