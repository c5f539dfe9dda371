/*
 * Serves script calls with native helpers: 2D and 3D geometry, hit tests, velocity setup for
 * paths, date splitting, and PointPath graphs. It also answers render commands by writing
 * model-matrix data back into script arrays. Several helpers fill the shared output list and
 * return it, so a result is overwritten by the next such call. setupRotation must run before
 * interpolateRotation, because it stores the start vector, both lengths and the target quaternion
 * that interpolation reads.
 */
package game;

import adapter.AdaEGL20;

import common.BufferUtil;
import common.ObjectList;

import engine.GameCore;
import engine.GameSettings;
import engine.ItemTable;
import engine.Renderer;
import engine.ScriptBridge;
import engine.ScriptContext;
import engine.detail.RenderCommand;
import engine.detail.ScriptValue;

import ext.Matrix;
import ext.Quaternion;
import ext.Vector3;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class ScriptScene extends ScriptBridge
{
	/**
	 * Shared return list for rotatePoint, buildLookAtData, rotateAroundPivot and
	 * interpolateRotation; callers must read it before the next of these calls.
	 */
	private ObjectList output = new ObjectList();

	/**
	 * Scratch vector reused by setupRotation, interpolateRotation and updateEndpoints.
	 */
	private Vector3 currVec = new Vector3();

	private Vector3 endVec = new Vector3();
	private Vector3 startVec = new Vector3();
	private Vector3 rotAxis = new Vector3();

	/**
	 * Lengths of the two vectors given to setupRotation; interpolation blends between them
	 * linearly.
	 */
	private float startLength, endLength;
	private Quaternion rotation = new Quaternion();
	private Quaternion rotQuat = new Quaternion();
	private Matrix currMatrix = new Matrix();
	
	public ScriptScene(GameCore parent)
	{
		super(parent);

		// Starts the script named by the "sceneScript" setting, so the setting must hold a script
		// name when the scene is built.
		startRuntime(GameSettings.getString("sceneScript"), 16, 32, 256);
	}
	
	/**
	 * Normalizes the vector in place and returns its length. A squared length of 1 or 0 already
	 * equals the length, so it is returned as is; for (3,4,0) the squared length is 25, the result
	 * is 5 and the vector becomes (0.6,0.8,0).
	 */
	private float normalizeGetLength(Vector3 vs)
	{
		float len = vs.x * vs.x + vs.y * vs.y + vs.z * vs.z;
		
		if (len != 1.0f && len != 0)
		{
			len = (float)Math.sqrt(len);
			float s = 1.0f / len;
			
			vs.x *= s;
			vs.y *= s;
			vs.z *= s;
		}
		
		return len;
	}
	
	/**
	 * Each entry is [x, y, size], and entries whose first value has type 0 are skipped. The radius
	 * is size/2 with integer division. The box test rejects far points before the squared-distance
	 * test, and both are strict. For example, an object at (10,10) with size 8 has radius 4; point
	 * (12,12) gives 8 < 16, so it hits. Returns the first hit index, or -1.
	 */
	private int hitTestPoint(int x, int y, ObjectList params)
	{
		for (int i = 0; i < params.size(); i++)
		{
			ObjectList objData = ((ScriptValue)params.get(i)).getArray();
			
			if (((ScriptValue)objData.get(0)).getType() != 0)
			{
				int ox = ((ScriptValue)objData.get(0)).getNumber();
				int oy = ((ScriptValue)objData.get(1)).getNumber();
				int r = ((ScriptValue)objData.get(2)).getNumber() / 2;
				
				int dx = ox - x;
				int dy = oy - y;
				
				if (Math.abs(dx) < r && Math.abs(dy) < r && dx * dx + dy * dy < r * r)
					return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * t runs from 0 to 1. The identity rotation is nlerped toward rotQuat and applied to the unit
	 * start vector, which is then scaled by a blended length; lengths 10 and 20 at t=0.5 give 15.
	 * Coordinates are truncated to int.
	 */
	private ObjectList interpolateRotation(float t)
	{
		rotation.set(0, 0, 0, 1).nlerp(rotQuat, t);
		rotation.toRotationMatrix(currMatrix);
		currMatrix.mult(currVec.set(startVec));
		
		float s = startLength * (1 - t) + endLength * t;
		
		currVec.mult(s);
		
        output.clear();
        
        ScriptValue outx = BufferUtil.obtainValue();
        outx.setNumber((int)currVec.x);
        output.add(outx);
        
        ScriptValue outy = BufferUtil.obtainValue();
        outy.setNumber((int)currVec.y);
        output.add(outy);
        
        ScriptValue outz = BufferUtil.obtainValue();
        outz.setNumber((int)currVec.z);
        output.add(outz);
		
        return output;
	}
	
	private ObjectList toDateParts(int seconds)
	{
		Calendar currentTime = Calendar.getInstance();
		// Multiplies as a long, because seconds*1000 in int overflows past about 2.1 million
		// seconds; the default time zone is used.
		currentTime.setTime(new Date(seconds * 1000L));
		
		ObjectList dateParts = new ObjectList();
		dateParts.add(new ScriptValue(currentTime.get(Calendar.YEAR)));
		// Calendar months start at 0, so one is added to give 1 to 12.
		dateParts.add(new ScriptValue(currentTime.get(Calendar.MONTH) + 1));
		dateParts.add(new ScriptValue(currentTime.get(Calendar.DAY_OF_MONTH)));
		dateParts.add(new ScriptValue(currentTime.get(Calendar.HOUR_OF_DAY)));
		dateParts.add(new ScriptValue(currentTime.get(Calendar.MINUTE)));
		dateParts.add(new ScriptValue(currentTime.get(Calendar.SECOND)));
		
		return dateParts;
	}
	
	/**
	 * The angle is in 1/256 degree, so 23040 is 90 degrees and rotates (10,0) to (0,10). Results
	 * are truncated toward zero.
	 */
	private ObjectList rotatePoint(int x, int y, int angle)
	{
		float degrees = angle * 0.00390625f;
		double rot = Math.toRadians(degrees);
		double rs, rc;

		rs = Math.sin(rot);
		rc = Math.cos(rot);
		
		output.clear();
		
		ScriptValue outx = BufferUtil.obtainValue();
		outx.setNumber((int)(x * rc - y * rs));
		output.add(outx);

		ScriptValue outy = BufferUtil.obtainValue();
		outy.setNumber((int)(y * rc + x * rs));
		output.add(outy);
		
		return output;
	}
	
	private ObjectList buildLookAtData(int x0, int y0, int x1, int y1, int dist)
	{
		// 90 plus the screen-space heading in whole degrees: a target straight to the right (dx
		// 10, dy 0) gives 90. The int cast drops the fraction before the sine and cosine are
		// taken.
		int angle = (int)(90 + Math.toDegrees(Math.atan2(-(float)(y1 - y0), (float)(x1 - x0))));
		int x, y;

		// Offset of length dist along the heading; at 90 degrees this is (dist, 0), so the point
		// returned is (x1-dist, y1).
		x = (int)(dist * Math.sin(Math.toRadians(angle)));
		y = (int)(dist * Math.cos(Math.toRadians(angle)));
		
		output.clear();
		
		ScriptValue out0 = BufferUtil.obtainValue();
		out0.setNumber(angle);
		output.add(out0);
		
		ScriptValue out1 = BufferUtil.obtainValue();
		// Opposite heading, not wrapped, so it can exceed 360.
		out1.setNumber(angle + 180);
		output.add(out1);
		
		ScriptValue out2 = BufferUtil.obtainValue();
		out2.setNumber(x1 - x);
		output.add(out2);
		
		ScriptValue out3 = BufferUtil.obtainValue();
		out3.setNumber(y1 - y);
		output.add(out3);
		
		return output;
	}
	
	/**
	 * Normalizes both vectors, stores their lengths, and builds the quaternion that turns the
	 * start direction onto the end direction about their cross product by the acos of their dot.
	 */
	private void setupRotation(int x0, int y0, int z0, int x1, int y1, int z1)
	{
		startLength = normalizeGetLength(currVec.set(x0, y0, z0));
		endLength = normalizeGetLength(endVec.set(x1, y1, z1));
		
		rotAxis.set(currVec).cross(endVec).normalize();
		float theta = (float)Math.acos(currVec.dot(endVec));
		rotQuat.fromAngleNormalAxis(theta, rotAxis.x, rotAxis.y, rotAxis.z);
		startVec.set(currVec);
	}
	
	/**
	 * The angle comes from pivot entries 6 minus 3 and 8 minus 5, and is negated unless clockwise.
	 * With a difference of (0,5) the angle is 90 degrees, and clockwise turns (10,0) into (0,10).
	 */
	private ObjectList rotateAroundPivot(ObjectList pivot, int px, int py, boolean clockwise)
	{
		float cx = ((ScriptValue)pivot.get(6)).getNumber() - ((ScriptValue)pivot.get(3)).getNumber();
		float cy = ((ScriptValue)pivot.get(8)).getNumber() - ((ScriptValue)pivot.get(5)).getNumber();
		
		double theta = Math.atan2(cy, cx);
		
		if (!clockwise)
			theta = -theta;

		double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);
		
		output.clear();
		
		ScriptValue outx = BufferUtil.obtainValue();
		outx.setNumber((int)(px * cosTheta - py * sinTheta));
		output.add(outx);
		
		ScriptValue outy = BufferUtil.obtainValue();
		outy.setNumber((int)(py * cosTheta + px * sinTheta));
		output.add(outy);
		
		return output;
	}
	
	/**
	 * A positive speed is distance per frame, truncated to whole frames; otherwise -speed is the
	 * frame count. Moving from (0,0) to (30,40) at speed 5 gives 10 frames, velocity (3,4) and
	 * heading 36. Writes velocity to entries 2 and 3, heading to 4, 0 to 5 and frames to 6.
	 */
	private void setPathVelocity2D(ObjectList pathInfo, float nx, float ny, int speed)
	{
		int x, y, vx, vy, a, time;
		
		x = ((ScriptValue)pathInfo.get(0)).getNumber();
		y = ((ScriptValue)pathInfo.get(1)).getNumber();
		
		nx = nx - x;
		ny = ny - y;
		
		a = (int)(90 + Math.toDegrees(Math.atan2(-ny, nx)));
		
		if (speed > 0)
			time = (int)(Math.sqrt(nx * nx + ny * ny) / speed);
		else
			time = -speed;
		
		// A target nearer than one step, or a speed of zero, is reached in one frame.
		time = Math.max(1, time);
		float scl = 1.0f / time;
		
		vx = (int)(nx * scl);
		vy = (int)(ny * scl);
		
		((ScriptValue)pathInfo.get(2)).setNumber(vx);
		((ScriptValue)pathInfo.get(3)).setNumber(vy);
		((ScriptValue)pathInfo.get(4)).setNumber(a);
		
		((ScriptValue)pathInfo.get(5)).setNumber(0);
		((ScriptValue)pathInfo.get(6)).setNumber(time);
	}

	/**
	 * Same as the 2D form with entries shifted by one for z; the heading uses only x and z, so
	 * height changes do not affect it.
	 */
	private void setPathVelocity3D(ObjectList pathInfo, float nx, float ny, float nz, int speed)
	{
		int x, y, z, vx, vy, vz, a, time;
		
		x = ((ScriptValue)pathInfo.get(0)).getNumber();
		y = ((ScriptValue)pathInfo.get(1)).getNumber();
		z = ((ScriptValue)pathInfo.get(2)).getNumber();
		
		nx = nx - x;
		ny = ny - y;
		nz = nz - z;
		
		a = (int)(90 + Math.toDegrees(Math.atan2(-nz, nx)));
		
		if (speed > 0)
			time = (int)(Math.sqrt(nx * nx + ny * ny + nz * nz) / speed);
		else
			time = -speed;
		
		time = Math.max(1, time);
		float scl = 1.0f / time;
		
		vx = (int)(nx * scl);
		vy = (int)(ny * scl);
		vz = (int)(nz * scl);
		
		((ScriptValue)pathInfo.get(3)).setNumber(vx);
		((ScriptValue)pathInfo.get(4)).setNumber(vy);
		((ScriptValue)pathInfo.get(5)).setNumber(vz);
		((ScriptValue)pathInfo.get(6)).setNumber(a);
		
		((ScriptValue)pathInfo.get(7)).setNumber(0);
		((ScriptValue)pathInfo.get(8)).setNumber(time);
	}
	
	// true if segment A-B crosses segment C-D
	private boolean segmentsIntersect(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy)
	{
		// Solves A+s(B-A) = C+t(D-C) by Cramer's rule. Both parameters are accepted in the closed
		// range 0 to 1, so touching endpoints count as a hit. Parallel segments give a zero
		// determinant and return false.
		boolean hit = false;
		float denom = (bx - ax) * (cy - dy) - (cx - dx) * (by - ay);
		
		if (denom != 0.0f)
		{
			float s = ((cx - ax) * (cy - dy) - (cx - dx) * (cy - ay)) / denom;
			
			if (!(s < 0.0f) && !(s > 1.0f))
			{
				float t = ((bx - ax) * (cy - ay) - (cx - ax) * (by - ay)) / denom;
				
				if (!(t < 0.0f) && !(t > 1.0f))
					hit = true;
			}
		}
		
		return hit;
	}
	
	// coordinates of the tested segment are in 1/256 units
	private boolean hitsAnySegment(float x0, float y0, float x1, float y1, ObjectList segments)
	{
		// Scales the tested segment by 1/256 to the units of the segment list, so 2560 becomes 10.
		float sx0 = x0 * 0.00390625f;
		float sy0 = y0 * 0.00390625f;
		float sx1 = x1 * 0.00390625f;
		float sy1 = y1 * 0.00390625f;
		
		for (int i = 0; i < segments.size(); i++)
		{
			ObjectList seg = ((ScriptValue)segments.get(i)).getArray();
			
			// Segments whose first value has type 0 are skipped; the first crossing ends the scan.
			if (((ScriptValue)seg.get(0)).getType() != 0 && segmentsIntersect(sx0, sy0, sx1, sy1,
					((ScriptValue)seg.get(0)).getNumber(), ((ScriptValue)seg.get(1)).getNumber(),
					((ScriptValue)seg.get(2)).getNumber(), ((ScriptValue)seg.get(3)).getNumber()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Cases that produce a value return the shared result; cases that only have side effects break
	 * and return null; unknown names go to the base bridge.
	 */
	@SuppressWarnings("fallthrough")
	@Override
	public ScriptValue callFunction(ScriptContext context, String funcName, ScriptValue[] argv)
	{
		// script functions are dispatched by the hash of their name
		switch (funcName.hashCode())
		{
		case -953638331:
            DecimalFormat format = new DecimalFormat("0.00");
            // Treats the number as hundredths: 1234 becomes "12.34".
            result.setString(format.format(argv[0].getNumber() / 100.0f));
            return result;
        case -830941865:
        	Renderer.queueObject("getPointData", argv[1].getArray(), argv[0].isTrueValue() ? 1 : 0, 0, 0, 0, 0, 0, 0);
        	break;
        case -931445273:
        	Renderer.queueObject("getLineData", argv[1].getArray(), argv[0].getNumber(), 0, 0, 0, 0, 0, 0);
        	break;
		case 1536943313:
			// The path coordinates go into the dereferenced fourth argument; the returned count is
			// three per node.
			result.setNumber(((PointPath)argv[0].getObject()).findPathIndices(argv[1].getNumber(), argv[2].getNumber(), argv[3].deref()));
			return result;
		case 1318691376:
			setupRotation(argv[0].getNumber(), argv[1].getNumber(), argv[2].getNumber(), argv[3].getNumber(), argv[4].getNumber(), argv[5].getNumber());
			break;
		case 870212972:
			// The argument is a percentage, so 50 gives t = 0.5.
			result.setArray(interpolateRotation(0.01f * argv[0].getNumber()));
			return result;
		case -461261028:
			result.setNumber(hitTestPoint(argv[0].getNumber(), argv[1].getNumber(), argv[2].getArray()));
			return result;
		case -812246052:
			// Computes a*c/b in float, so the product is not truncated first: 25*3/10 gives 7.5,
			// then 7.
			float scaledValue = argv[0].getNumber() * (float)argv[2].getNumber() / argv[1].getNumber();
			
			// values between 0 and 1 are rounded up to 1
			if (scaledValue > 0 && scaledValue < 1)
			{
				// So a small positive share never rounds to 0; 1*3/10 = 0.3 gives 1. Exactly 0
				// stays 0.
				result.setNumber(1);
				return result;
			}
			
			result.setNumber((int)scaledValue);
			return result;
		case -658062426:
			result.setArray(rotatePoint(argv[0].getNumber(), argv[1].getNumber(), argv[2].getNumber()));
			return result;
		case 783830930:
			result.setArray(buildLookAtData(argv[0].getNumber(), argv[1].getNumber(), argv[2].getNumber(), argv[3].getNumber(), argv[4].getNumber()));
			return result;
		case 1774395399:
			result.setArray(toDateParts(argv[0].getNumber()));
			return result;
		case -1926811200:
			result.setArray(((PointPath)argv[0].getObject()).describeNode(argv[1].getNumber()));
			return result;
		case 557939154:
			result.setBoolean(hitsAnySegment(argv[0].getNumber(), argv[1].getNumber(), argv[2].getNumber(), argv[3].getNumber(), argv[4].getArray()));
			return result;
		case 909877675:
			// Loads a new graph from the named table on every call; the script keeps the object.
			result.setObject(new PointPath(ItemTable.tableNameOf(argv[0].getNumber())));
			return result;
		case 114682624:
			result.setArray(rotateAroundPivot(argv[0].getArray(), argv[1].getNumber(), argv[2].getNumber(), argv[3].isTrueValue()));
			return result;
		case 370198109:
			setPathVelocity2D(argv[0].getArray(), argv[1].getNumber(), argv[2].getNumber(), argv[3].getNumber());
			break;
		case 370198110:
			setPathVelocity3D(argv[0].getArray(), argv[1].getNumber(), argv[2].getNumber(), argv[3].getNumber(), argv[4].getNumber());
			break;
		default:
			return super.callFunction(context, funcName, argv);
		}
		
		return null;
	}
	
	@Override
	public void drawCustom(AdaEGL20 egl, RenderCommand cmd)
	{
		// Dispatches on the command's reference name; arg1 equal to 1 requests the scale value.
		switch (cmd.ref.hashCode())
		{
		case 1554440868:
			updateMatrixData(egl, cmd.arg1 == 1, (ObjectList)cmd.data);
			break;
		case -1028901068:
			updateEndpoints(egl, cmd.arg1, (ObjectList)cmd.data);
			break;
		default:
			super.drawCustom(egl, cmd);
			break;
		}
	}
	
	/**
	 * Transforms points at -distance and +distance on the local x axis by the current model matrix
	 * and writes their x and z as [x0, z0, x1, z1], so height is dropped.
	 */
	private void updateEndpoints(AdaEGL20 egl, int distance, ObjectList params)
	{
		Matrix modelMatrix = egl.getModelMatrix();
		currVec.set(-distance, 0, 0);
		modelMatrix.transform(currVec);
		endVec.set(distance, 0, 0);
		modelMatrix.transform(endVec);
		
		((ScriptValue)params.get(0)).setNumber((int)currVec.x);
		((ScriptValue)params.get(1)).setNumber((int)currVec.z);
		((ScriptValue)params.get(2)).setNumber((int)endVec.x);
		((ScriptValue)params.get(3)).setNumber((int)endVec.z);
	}
	
	/**
	 * Writes the translation's x and z (m03 and m23); with matrixScale set, also writes the y
	 * scale as a percentage, so 1.5 becomes 150.
	 */
	private void updateMatrixData(AdaEGL20 egl, boolean matrixScale, ObjectList params)
	{
		Matrix modelMatrix = egl.getModelMatrix();
		((ScriptValue)params.get(0)).setNumber((int)modelMatrix.m03);
		((ScriptValue)params.get(1)).setNumber((int)modelMatrix.m23);
		
		if (matrixScale)
		{
			float currScale = modelMatrix.getScale().y * 100;
			((ScriptValue)params.get(2)).setNumber((int)currScale);
		}
	}
}
