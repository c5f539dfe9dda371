/*
 * Loads a binary composite resource (a header int of 100, four name tables, then a list of parts)
 * and plays each part as layered tracks of keyframes. Each keyframe draws a nested sprite,
 * composite, module, animation, image or particle emitter. acquire keeps instances in a shared
 * BufferPool keyed by path and stamps the current frame so isExpired can report staleness.
 * drawSprite evaluates every track at a time given in hundredths of a frame, applies per-key
 * motion curves, and dispatches to draw helpers that all share one ElementRecord scratch. preload
 * walks the same keyframes to warm their dependencies, and sampleTransform drives a camera from a
 * part's times table.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.BufferUtil;
import common.IntStack;
import common.ObjectList;

import engine.detail.BaseRenderer;
import engine.detail.BufferPool;
import engine.detail.CachedResource;
import engine.detail.ElementRecord;

import ext.Vector3;

import extend.Camera;
import extend.SceneObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class Composite implements CachedResource {

	/**
	 * One playable clip, parsed in a fixed field order that must match the file layout exactly;
	 * its array sizes are added to the enclosing composite's memorySize.
	 */
	private final class Part {

		/**
		 * Table handed to SceneObject.fillAtTime by applyCollisions.
		 */
		public short[] indices;

		/**
		 * Passed whole to SceneObject.playEvent; preloadSounds reads the entries at odd positions
		 * as sound ids.
		 */
		public short[] ids;

		/**
		 * Table read by SceneObject.fillFromTable with a stride of 7 in updateShapes.
		 */
		public short[] steps;

		/**
		 * Camera keys of 26 floats each, scanned by sampleTransform.
		 */
		public float[] times;

		/**
		 * Per-frame pairs of 16-bit curve parameters (point, direction) indexed from a camera key.
		 */
		public short[] curves;

		public Track[] tracks;

		/**
		 * Length in frames; updateShapes takes the frame modulo this value, so zero makes it throw
		 * ArithmeticException.
		 */
		public int frameCount;

		public boolean looping;

		public boolean addBlend;

		/**
		 * Any value above 0 makes drawSprite call faceScreen (passing true only for 1) and makes
		 * drawAt wrap the draw in a pushed matrix.
		 */
		public int blendKind;

		public boolean topRender;

		/**
		 * Texture scroll rate per frame; drawSprite sends only its fractional progress to the
		 * shader.
		 */
		public float scrollX;

		public float scrollY;

		/**
		 * Camera settings applied by sampleTransform together with nearClip and farClip.
		 */
		public float fov;

		public float nearClip;

		public float farClip;

		/**
		 * A nonzero value is pushed as a render sort layer for the whole draw.
		 */
		public int layer;

		/**
		 * Each count is read as a signed short, so a table holds at most 32767 entries.
		 */
		public Part(DataInputStream stream) throws Exception {
			short indexCount = stream.readShort();
			// Two bytes per short; float tables below count four.
			memorySize += indexCount * 2;
			indices = new short[indexCount];
			for(int i = 0; i < indexCount; i++) {
				indices[i] = stream.readShort();
			}

			short idCount = stream.readShort();
			memorySize += idCount * 2;
			ids = new short[idCount];
			for(int i = 0; i < idCount; i++) {
				ids[i] = stream.readShort();
			}

			short stepCount = stream.readShort();
			memorySize += stepCount * 2;
			steps = new short[stepCount];
			for(int i = 0; i < stepCount; i++) {
				steps[i] = stream.readShort();
			}

			short timeCount = stream.readShort();
			memorySize += timeCount * 4;
			times = new float[timeCount];
			for(int i = 0; i < timeCount; i++) {
				times[i] = stream.readFloat();
			}

			short curveCount = stream.readShort();
			memorySize += curveCount * 2;
			curves = new short[curveCount];
			for(int i = 0; i < curveCount; i++) {
				curves[i] = stream.readShort();
			}

			// Tracks add their own array sizes to memorySize in the Track constructor.
			short trackCount = stream.readShort();
			tracks = new Track[trackCount];
			for(int t = 0; t < trackCount; t++) {
				tracks[t] = new Track(stream);
			}

			frameCount = stream.readShort();

			looping = stream.readBoolean();
			addBlend = stream.readBoolean();

			blendKind = stream.readShort();

			topRender = stream.readBoolean();

			scrollX = stream.readFloat();

			scrollY = stream.readFloat();

			fov = stream.readFloat();

			nearClip = stream.readFloat();

			farClip = stream.readFloat();

			layer = stream.readShort();
		}
	}

	/**
	 * One layer of a part; its keyframes are 17-float records laid out as start frame, kind, two
	 * arguments, translation, scale, rotation, alpha, offset frame, tangent index and weight
	 * index.
	 */
	private final class Track {

		public boolean enabled;

		/**
		 * Number of frames the track spans; drawSprite wraps or clamps the frame against count -
		 * 1.
		 */
		public int count;

		public float[] keyframes;

		/**
		 * Per-key coefficient blocks: 0-5 translation, 6-11 scale, 12-17 rotation, 18-19 alpha,
		 * and 20-22 module blend for kind 2, indexed from key slot 15.
		 */
		public float[] tangents;

		/**
		 * Curve blocks, each holding a start offset into offsets followed by nine cubic
		 * coefficients.
		 */
		public float[] weights;

		public short[] offsets;

		/**
		 * Quality tier; tracks whose kind exceeds the Quality setting are skipped both when
		 * drawing and when preloading.
		 */
		public int kind;

		public Track(DataInputStream stream) throws Exception {
			enabled = stream.readBoolean();

			count = stream.readShort();

			// each keyframe record holds 17 floats
			keyframes = new float[stream.readShort() * 17];
			memorySize += keyframes.length * 4;
			for(int i = 0; i < keyframes.length; i++) {
				keyframes[i] = stream.readFloat();
			}

			tangents = new float[stream.readShort()];
			memorySize += tangents.length * 4;
			for(int i = 0; i < tangents.length; i++) {
				tangents[i] = stream.readFloat();
			}

			weights = new float[stream.readShort()];
			memorySize += weights.length * 4;
			for(int i = 0; i < weights.length; i++) {
				weights[i] = stream.readFloat();
			}

			offsets = new short[stream.readShort()];
			memorySize += offsets.length * 2;
			for(int i = 0; i < offsets.length; i++) {
				offsets[i] = stream.readShort();
			}

			kind = stream.readByte();
		}
	}

	/**
	 * Shared by every composite and registered with MemoryManager in the static initializer below.
	 */
	private static BufferPool cache = new BufferPool(512 * 1024, 1024 * 1024);

	private Part[] parts;

	private String[] compositeNames;

	private String[] moduleNames;

	private String[] animationNames;

	private String[] imageNames;

	private String sourcePath;

	/**
	 * Frame count at the last acquire; isExpired compares it with the current frame.
	 */
	private int lastUsedTime;

	/**
	 * Estimated byte cost, accumulated by this constructor and by the Part and Track constructors,
	 * which write this outer field.
	 */
	private int memorySize;

	/**
	 * Scratch filled by every ElementRecord.resolveInto call; each call overwrites it, so values
	 * needed later must be copied out first, as drawModuleBlend does.
	 */
	private ElementRecord detailState = new ElementRecord();

	private Composite(String path) {
		try(DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(path)))) {

			// Reserves twice the stream's available byte count before parsing; the exact estimate
			// is reserved at the end.
			MemoryManager.tryReserve(stream.available() * 2);

			// Any header other than 100 aborts the load.
			if(stream.readInt() != 100) {
				throw new RuntimeException();
			}

			compositeNames = new String[stream.readShort()];
			for(int i = 0; i < compositeNames.length; i++) {
				compositeNames[i] = stream.readUTF();

				// Estimated cost per string: two bytes per character plus 64 bytes of overhead.
				memorySize += compositeNames[i].length() * 2 + 64;
			}

			moduleNames = new String[stream.readShort()];
			for(int i = 0; i < moduleNames.length; i++) {
				moduleNames[i] = stream.readUTF();

				memorySize += moduleNames[i].length() * 2 + 64;
			}

			animationNames = new String[stream.readShort()];
			for(int i = 0; i < animationNames.length; i++) {
				animationNames[i] = stream.readUTF();

				memorySize += animationNames[i].length() * 2 + 64;
			}

			imageNames = new String[stream.readShort()];
			for(int i = 0; i < imageNames.length; i++) {
				imageNames[i] = stream.readUTF();

				memorySize += imageNames[i].length() * 2 + 64;
			}

			parts = new Part[stream.readShort()];
			for(int i = 0; i < parts.length; i++) {
				parts[i] = new Part(stream);

				// Fixed 256-byte overhead per part on top of its arrays.
				memorySize += 256;
			}

			stream.close();

			sourcePath = path;
			MemoryManager.reserve(memorySize);
		} catch(Exception ex) {
			ex.printStackTrace(System.out);
			// Any failure, such as a bad header, an early end of stream or a missing resource,
			// becomes EngineException code 1, and no memorySize is reserved.
			throw new EngineException(1, "Don't load composite " + path);
		}
	}

	/**
	 * Both the cached path and the fresh-load path refresh lastUsedTime, so an entry stays
	 * unexpired for the frame in which it was last acquired.
	 */
	public static Composite acquire(String path) {
		// Cached composites are matched by path; equals compares the path with the looked-up
		// string.
		Composite composite = (Composite)cache.find(path);
		if(composite == null) {
			composite = new Composite(path);
			composite.lastUsedTime = GameCore.getFrameCount();
			cache.add(composite);
		} else {
			composite.lastUsedTime = GameCore.getFrameCount();
		}

		return composite;
	}

	public static void clearCache() {
		cache.clear();
	}

	static {
		MemoryManager.register(cache);
	}

	/**
	 * Selects the frame, takes the default emitter and releases it, then renders it at the local
	 * origin at the given time.
	 */
	private void drawEmitter(AdaEGL20 egl, int frame, int time) {
		ParticleEmitter.setFrame(frame);
		ParticleEmitter emitter = ParticleEmitter.getDefault();
		ParticleEmitter.release();
		emitter.renderAt(egl, time, 0f, 0f, 0f);
	}

	/**
	 * Resolves the module twice: variant gives the module name and first cell, and subVariant
	 * gives a second cell that is drawn with weight 1 - blend. The name and index are copied to
	 * locals because the second resolve overwrites detailState, so the trailing tag comes from the
	 * second resolution.
	 */
	private void drawModuleBlend(AdaEGL20 egl, int nameIndex, int variant, int time, int subVariant, float blend, ObjectList commands) {
		ElementRecord.resolveInto(moduleNames[nameIndex], variant, commands, detailState);
		if(detailState.label != null) {
			Renderer.renderNested(egl, detailState.label, detailState.state);
		}

		if(detailState.name != null) {
			String name = detailState.name;
			int index = detailState.index;
			ElementRecord.resolveInto(moduleNames[nameIndex], subVariant, commands, detailState);
			Module.load(name).drawSpriteCell(egl, index, time, detailState.index, 0, 1f - blend, commands);
		}

		if(detailState.tag != null) {
			Renderer.renderNested(egl, detailState.tag, detailState.state);
		}
	}

	/**
	 * Draws another composite's part named by the resolved record, recursing into that composite's
	 * own drawSprite.
	 */
	private void drawComposite(AdaEGL20 egl, int index, int variant, int time, ObjectList commands) {
		// Composite names are indexed from 1 in the data, so arg 1 selects entry 0.
		ElementRecord.resolveInto(compositeNames[index - 1], variant, commands, detailState);
		if(detailState.label != null) {
			Renderer.renderNested(egl, detailState.label, detailState.state);
		}

		if(detailState.name != null) {
			Composite.acquire(detailState.name).drawSprite(egl, detailState.index, time, commands);
		}

		if(detailState.tag != null) {
			Renderer.renderNested(egl, detailState.tag, detailState.state);
		}
	}

	/**
	 * Walks every 17-float record regardless of the current frame. The opcode in slot 1 mirrors
	 * drawSprite's kinds 0-4: kind 0 preloads another part of this composite, and kind 5 and
	 * negative kinds load nothing.
	 */
	private void preloadKeys(AdaEGL20 egl, float[] values, ObjectList commands) {
		for(int offset = 0; offset < values.length; offset += 17) {
			int opcode = (int)values[offset + 1];

			int arg = (int)values[offset + 2];

			int arg2 = (int)values[offset + 3];

			if(opcode >= 0) {
				switch(opcode) {
					case 0: {
						preload(egl, arg2, commands);
						break;
					}

					case 1: {
						// Composite names are 1-based here, as in drawComposite.
						ElementRecord.resolveInto(compositeNames[arg - 1], arg2, commands, detailState);
						if(detailState.name != null) {
							Composite.acquire(detailState.name).preload(egl, detailState.index, commands);
						}

						break;
					}

					case 2: {
						ElementRecord.resolveInto(moduleNames[arg], arg2, commands, detailState);
						if(detailState.name != null) {
							Module.load(detailState.name).preload(egl);
						}

						break;
					}

					case 3: {
						ElementRecord.resolveInto(animationNames[arg], arg2, commands, detailState);
						if(detailState.name != null) {
							Animation.load(detailState.name).preload(egl, detailState.index, commands);
						}

						break;
					}

					case 4: {
						ElementRecord.resolveInto(imageNames[arg], arg2, commands, detailState);
						if(detailState.name != null) {
							CachedImage.load(detailState.name).prepare(egl);
						}

						break;
					}
				}
			}
		}
	}

	// cubic curve whose constant term is stored in the three floats before the coefficients
	private void sampleCubicOffset(float[] values, int index, Vector3 vector, float t) {
		float t2 = t * t;
		float t3 = t2 * t;
		// After the three constant floats, the coefficients follow in x, y, z groups ordered t,
		// t², t³. For example, constants (1,2,3), x coefficients (0,1,0) and t = 0.5 give x = 1 +
		// 0.25 = 1.25.
		index += 3;
		vector.x = values[index + 2] * t3 + values[index + 1] * t2 + values[index + 0] * t + values[index - 3];
		vector.y = values[index + 5] * t3 + values[index + 4] * t2 + values[index + 3] * t + values[index - 2];
		vector.z = values[index + 8] * t3 + values[index + 7] * t2 + values[index + 6] * t + values[index - 1];
	}

	/**
	 * Same coefficient layout as sampleCubicOffset but without stored constants; the caller's
	 * origin (ox, oy, oz) is the constant term.
	 */
	private void sampleCubicPosition(float[] values, int index, float ox, float oy, float oz, Vector3 vector, float t) {
		float t2 = t * t;
		float t3 = t2 * t;
		vector.x = values[index + 2] * t3 + values[index + 1] * t2 + values[index + 0] * t + ox;
		vector.y = values[index + 5] * t3 + values[index + 4] * t2 + values[index + 3] * t + oy;
		vector.z = values[index + 8] * t3 + values[index + 7] * t2 + values[index + 6] * t + oz;
	}

	/**
	 * Modules with a skeleton are drawn as animated sprite cells at the given time; the others
	 * draw their meshes without time.
	 */
	private void drawModule(AdaEGL20 egl, int nameIndex, int variant, int time, ObjectList commands) {
		ElementRecord.resolveInto(moduleNames[nameIndex], variant, commands, detailState);
		if(detailState.label != null) {
			Renderer.renderNested(egl, detailState.label, detailState.state);
		}

		if(detailState.name != null) {
			Module module = Module.load(detailState.name);
			if(module.getSkeletonName() != null) {
				module.drawSprite(egl, detailState.index, time, commands);
			} else {
				module.drawMeshes(egl, commands);
			}
		}

		if(detailState.tag != null) {
			Renderer.renderNested(egl, detailState.tag, detailState.state);
		}
	}

	/**
	 * Images ignore time and draw at the local origin.
	 */
	private void drawImage(AdaEGL20 egl, int index, int variant, ObjectList commands) {
		ElementRecord.resolveInto(imageNames[index], variant, commands, detailState);
		if(detailState.label != null) {
			Renderer.renderNested(egl, detailState.label, detailState.state);
		}

		if(detailState.name != null) {
			CachedImage.load(detailState.name).drawAt(egl, detailState.index, 0f, 0f);
		}

		if(detailState.tag != null) {
			Renderer.renderNested(egl, detailState.tag, detailState.state);
		}
	}

	private void preloadSounds(int index) {
		short[] ids = parts[index].ids;
		// ids is read in pairs; only the second entry of each pair is a sound id, so {a, 5, b, 9}
		// preloads sounds 5 and 9.
		for(int i = 1; i < ids.length; i += 2) {
			MusicPlayer.preload(MusicPlayer.getSoundPath(ids[i]), false);
		}
	}

	private void drawAnimation(AdaEGL20 egl, int nameIndex, int variant, int time, ObjectList commands) {
		ElementRecord.resolveInto(animationNames[nameIndex], variant, commands, detailState);
		if(detailState.label != null) {
			Renderer.renderNested(egl, detailState.label, detailState.state);
		}

		if(detailState.name != null) {
			Animation.load(detailState.name).drawAt(egl, detailState.index, time, 0f, 0f, commands);
		}

		if(detailState.tag != null) {
			Renderer.renderNested(egl, detailState.tag, detailState.state);
		}
	}

	/**
	 * Length in frames, not in the hundredths used by the time arguments.
	 */
	public int getDuration(int index) {
		return parts[index].frameCount;
	}

	public void applyStates(int index, int state) {
		Part part = parts[index];
		// An empty ids table plays no event.
		if(part.ids.length >= 1) {
			SceneObject.playEvent(part.ids, state);
		}
	}

	public void drawAt(AdaEGL20 egl, int index, int time, float x, float y, float z, ObjectList commands) {
		// Parts with blendKind above 0 are wrapped even at the origin, so drawSprite's faceScreen
		// call runs inside a pushed matrix.
		boolean translated = x != 0f || y != 0f || z != 0f || parts[index].blendKind > 0;

		if(translated) {
			egl.pushMatrix();
			egl.translate(x, y, z);
		}

		drawSprite(egl, index, time, commands);
		if(translated) {
			egl.popMatrix();
		}
	}

	/**
	 * Sets per-part render state, draws every track's active key, then undoes that state in
	 * reverse order.
	 */
	public void drawSprite(AdaEGL20 egl, int index, int time, ObjectList commands) {
		// Additive blending is turned on only if it was off, so only the call that enabled it
		// turns it back off and an outer caller's setting survives.
		boolean addBlendOn = !egl.isAddBlend() && parts[index].addBlend;

		if(addBlendOn) {
			egl.setAddBlend(true);
		}

		if(parts[index].blendKind > 0) {
			BufferUtil.faceScreen(egl, parts[index].blendKind == 1, true);
		}

		int layer = parts[index].layer;
		if(layer != 0) {
			Renderer.pushSortLayer(layer);
		}

		if(parts[index].topRender) {
			egl.setTopRender(true);
		}

		// Time is in hundredths of a frame: 250 gives frameTime 2.5, whole 2 and fraction 0.5.
		float frameTime = time * 0.01f;

		float scrollU = parts[index].scrollX;
		float scrollV = parts[index].scrollY;
		if(scrollU != 0f || scrollV != 0f) {
			// The modulo keeps each offset within (-1, 1); for example, rate 0.3 at frameTime 5
			// gives 1.5 % 1 = 0.5.
			scrollU = scrollU * frameTime % 1f;
			scrollV = scrollV * frameTime % 1f;
			BaseRenderer.setVec2Arg(egl, scrollU, scrollV);
		}

		int whole = (int)frameTime;
		float fraction = frameTime - whole;
		int quality = GameSettings.getInt("Quality");
		Track[] tracks = parts[index].tracks;
		
		for(int t = 0; t < tracks.length; t++) {
			if(tracks[t].kind <= quality) {
				int last = tracks[t].count - 1;
				int frame;
				// Looping wraps modulo last, so with count 11 (last 10) and whole 23 the frame is
				// 3. Otherwise the frame is clamped, so whole 23 gives 10.
				if(parts[index].looping && last > 0) {
					frame = whole % last;
				} else {
					frame = Math.min(whole, last);
				}

				// Returns the array offset of the 17-float record covering the frame, or a
				// negative value when none does.
				int keyIndex = SceneObject.findIndex(tracks[t].keyframes, frame, 17);
				if(keyIndex >= 0) {

					float[] keys = tracks[t].keyframes;
					int keyStart = (int)keys[keyIndex + 0];
					int kind = (int)keys[keyIndex + 1];
					int arg1 = (int)keys[keyIndex + 2];
					int arg2 = (int)keys[keyIndex + 3];

					// A negative kind marks an empty key that draws nothing.
					if(kind >= 0) {

						float tx = keys[keyIndex + 4];
						float ty = keys[keyIndex + 5];
						float tz = keys[keyIndex + 6];
						float sx = keys[keyIndex + 7];
						float sy = keys[keyIndex + 8];
						float sz = keys[keyIndex + 9];
						float rx = keys[keyIndex + 10];
						float ry = keys[keyIndex + 11];
						float rz = keys[keyIndex + 12];
						float alpha = keys[keyIndex + 13];
						int offsetFrame = (int)keys[keyIndex + 14];
						int tangentIndex = (int)keys[keyIndex + 15];

						keyIndex += 16;

						int weightIndex = (int)keys[keyIndex];

						// Frames elapsed since the key began: a key at 20, frame 23 and fraction
						// 0.5 give 3.5.
						float progress = frame - keyStart + fraction;

						float extra = 0f;
						int extraIndex = 0;

						if(tangentIndex >= 0) {
							float[] tangents = tracks[t].tangents;

							// Coefficient pairs act as velocity and acceleration, adding v·p +
							// a·p²/2; for example, p = 2, v = 1 and a = 3 add 2 + 6 = 8.
							float halfSq = (progress * progress) * 0.5f;

							// The curve path replaces only the tangent translation; rotation,
							// scale and alpha still come from tangents.
							if(tracks[t].enabled && weightIndex >= 0) {
								// position follows a cubic curve driven by a normalized 16-bit parameter
								float[] weights = tracks[t].weights;
								short[] offsets = tracks[t].offsets;
								int offsetStart = (int)weights[weightIndex];
								float curveT = 0f;
								// A negative start leaves curveT at 0, so the curve yields the
								// key's own translation.
								if(offsetStart >= 0) {
									int curveIndex = (int)progress + offsetStart;
									float value = offsets[curveIndex];
									// The sample is interpolated toward the next one only when the
									// next is larger, so decreasing steps snap; samples 1000 and
									// 3000 at fraction 0.25 give 1500.
									if(fraction > 0f && curveIndex + 1 < offsets.length && offsets[curveIndex + 1] > value) {
										curveIndex++;
										value += (offsets[curveIndex] - value) * fraction;
									}

									// The constant is 1/32767, mapping a short to roughly [-1, 1].
									curveT = value * 3.051851e-05f;
								}

								// Moves past the start slot to the nine cubic coefficients.
								weightIndex++;

								sampleCubicPosition(weights, weightIndex, tx, ty, tz, tempPoint, curveT);
								tx = tempPoint.x;
								ty = tempPoint.y;
								tz = tempPoint.z;
							} else {
								float v0 = tangents[tangentIndex + 0];
								if(v0 != 0f) {
									tx += v0 * progress;
								}

								float v1 = tangents[tangentIndex + 1];
								if(v1 != 0f) {
									tx += v1 * halfSq;
								}

								float v2 = tangents[tangentIndex + 2];
								if(v2 != 0f) {
									ty += v2 * progress;
								}

								float v3 = tangents[tangentIndex + 3];
								if(v3 != 0f) {
									ty += v3 * halfSq;
								}

								float v4 = tangents[tangentIndex + 4];
								if(v4 != 0f) {
									tz += v4 * progress;
								}

								float v5 = tangents[tangentIndex + 5];
								if(v5 != 0f) {
									tz += v5 * halfSq;
								}
							}

							float v12 = tangents[tangentIndex + 12];
							if(v12 != 0f) {
								rx += v12 * progress;
							}

							float v13 = tangents[tangentIndex + 13];
							if(v13 != 0f) {
								rx += v13 * halfSq;
							}

							float v14 = tangents[tangentIndex + 14];
							if(v14 != 0f) {
								ry += v14 * progress;
							}

							float v15 = tangents[tangentIndex + 15];
							if(v15 != 0f) {
								ry += v15 * halfSq;
							}

							float v16 = tangents[tangentIndex + 16];
							if(v16 != 0f) {
								rz += v16 * progress;
							}

							float v17 = tangents[tangentIndex + 17];
							if(v17 != 0f) {
								rz += v17 * halfSq;
							}
							float v6 = tangents[tangentIndex + 6];
							if(v6 != 0f) {
								sx += v6 * progress;
							}

							float v7 = tangents[tangentIndex + 7];
							if(v7 != 0f) {
								sx += v7 * halfSq;
							}

							float v8 = tangents[tangentIndex + 8];
							if(v8 != 0f) {
								sy += v8 * progress;
							}

							float v9 = tangents[tangentIndex + 9];
							if(v9 != 0f) {
								sy += v9 * halfSq;
							}

							float v10 = tangents[tangentIndex + 10];
							if(v10 != 0f) {
								sz += v10 * progress;
							}

							float v11 = tangents[tangentIndex + 11];
							if(v11 != 0f) {
								sz += v11 * halfSq;
							}

							float v18 = tangents[tangentIndex + 18];
							if(v18 != 0f) {
								alpha += v18 * progress;
							}

							float v19 = tangents[tangentIndex + 19];
							if(v19 != 0f) {
								alpha += v19 * halfSq;
							}

							// Only module keys (kind 2) use the blend slots; every other case
							// leaves extra at 0 and draws without blending.
							if(kind == 2) {
								float v20 = tangents[tangentIndex + 20];
								if(v20 != 0f) {
									extra += v20 * progress;
								} else {
									extra = 0f;
								}

								float v21 = tangents[tangentIndex + 21];
								if(v21 != 0f) {
									extra += v21 * halfSq;
								}

								// Slot 22 holds the second variant passed to drawModuleBlend.
								extraIndex = (int)tangents[tangentIndex + 22];
							} else {
								extra = 0f;
								extraIndex = 0;
							}
						} else {
							extra = 0f;
							extraIndex = 0;
						}

						float[] color = egl.getColor();
						float alphaBefore = color[3];

						// Nearly transparent keys are skipped before pushMatrix, so there is no
						// matrix or color to restore.
						if((alpha < 0.01f) || (alphaBefore < 0.01f)) {
							continue;
						}

						if(alpha != 1f) {
							// Key alpha multiplies the inherited alpha and is restored after the
							// draw.
							color[3] *= alpha;
							egl.setColor(color);
						}

						// Transforms apply in order: translate, then rotate about X, Y and Z, then
						// scale.
						egl.pushMatrix();

						if(tx != 0f || ty != 0f || tz != 0f) {
							egl.translate(tx, ty, tz);
						}

						if(rx != 0f) {
							egl.rotate(rx, 1f, 0f, 0f);
						}

						if(ry != 0f) {
							egl.rotate(ry, 0f, 1f, 0f);
						}

						if(rz != 0f) {
							egl.rotate(rz, 0f, 0f, 1f);
						}

						if(sx != 1f || sy != 1f || sz != 1f) {
							egl.scale(sx, sy, sz);
						}

						// Non-looping tracks restore the unclamped frame so children keep
						// advancing past the track's end; whole 23 with last 10 resumes frame 23.
						if(!parts[index].looping || last <= 0) {
							frame = whole;
						}

						// Converts back to hundredths: key start 20, frame 23, offset 5 and
						// fraction 0.5 give (23 - 20 + 5 + 0.5) * 100 = 850.
						int drawTime = (int)((frame - keyStart + offsetFrame + fraction) * 100f);

						// Tells emitters which composite, part and track they belong to; reset
						// clears this after the draw.
						ParticleEmitter.setParam(sourcePath, index, t);

						switch(kind) {
							case 0: {
								// Kind 0 recursively draws another part of this same composite.
								drawSprite(egl, arg2, drawTime, commands);
								break;
							}

							case 1: {
								drawComposite(egl, arg1, arg2, drawTime, commands);
								break;
							}

							case 2: {
								if(extra > 0f) {
									drawModuleBlend(egl, arg1, arg2, drawTime, extraIndex, extra, commands);
								} else {
									drawModule(egl, arg1, arg2, drawTime, commands);
								}

								break;
							}

							case 3: {
								drawAnimation(egl, arg1, arg2, drawTime, commands);
								break;
							}

							case 4: {
								drawImage(egl, arg1, arg2, commands);
								break;
							}

							case 5: {
								drawEmitter(egl, arg1, drawTime);
								break;
							}
						}

						ParticleEmitter.reset();

						if(alpha != 1f) {
							color[3] = alphaBefore;
							egl.setColor(color);
						}

						egl.popMatrix();
					}
				}
			}
		}

		if(parts[index].topRender) {
			egl.setTopRender(false);
		}

		if(layer != 0) {
			Renderer.popSortLayer();
		}

		if(scrollU != 0f || scrollV != 0f) {
			BaseRenderer.setVec2Arg(egl, 0f, 0f);
		}

		if(addBlendOn) {
			egl.setAddBlend(false);
		}
	}

	/**
	 * An index of -1 covers every part, and tracks above the quality tier are skipped exactly as
	 * drawSprite skips them.
	 */
	public void preload(AdaEGL20 egl, int index, ObjectList commands) {
		int quality = GameSettings.getInt("Quality");
		for(int i = 0; i < parts.length; i++) {
			if(index != i && index != -1) {
				continue;
			}

			Track[] tracks = parts[i].tracks;
			for(int t = 0; t < tracks.length; t++) {
				if(tracks[t].kind > quality) {
					continue;
				}

				preloadKeys(egl, tracks[t].keyframes, commands);
			}
		}

		// -1 selects every part
		if(index == -1) {
			for(int i = 0; i < parts.length; i++) {
				preloadSounds(i);
			}
		} else {
			preloadSounds(index);
		}
	}

	public void updateShapes(IntStack stack, int index, int time) {
		Part part = parts[index];
		short[] keys = part.steps;
		if(keys.length >= 1) {
			// Hundredths become whole frames wrapped by frameCount: time 1234 with frameCount 10
			// gives 12 % 10 = 2.
			SceneObject.fillFromTable(stack, keys, (int)(time * 0.01f) % part.frameCount, 7);
		}
	}

	public void applyCollisions(IntStack stack, int index, int time, boolean flag) {
		Part part = parts[index];
		short[] indices = part.indices;
		if(indices.length >= 1) {
			// Looping parts wrap time in hundredths: frameCount 10 and time 1234 give 234.
			// Non-looping parts pass time through unchanged.
			SceneObject.fillAtTime(stack, indices, part.looping ? time % (part.frameCount * 100) : time, flag);
		}
	}

	/**
	 * Static scratch shared by drawSprite and sampleTransform across every instance; copy its
	 * values before the next sample overwrites them.
	 */
	public static Vector3 tempPoint = new Vector3();

	public static Vector3 tempDirection = new Vector3();

	public void sampleTransform(Camera camera, int index, int time) {
		Part part = parts[index];
		float[] keys = part.times;
		if(keys == null || keys.length < 1) {
			return;
		}

		float scaledTime = time * 0.01f;
		int whole = (int)scaledTime;
		float fraction = scaledTime - whole;

		// keys are 26 floats each; find the last one that starts at or before the current frame
		int keyIndex = 0;
		// Linear scan: with keys starting at 0, 10 and 20, whole 15 steps back from 20 to 10 and
		// whole 10 matches exactly. Running off the end, or a first key that starts after whole
		// (giving -26), falls back to the last key.
		while(true) {
			if(keyIndex >= keys.length) {
				keyIndex = -1;
				break;
			}

			if(keys[keyIndex] >= whole) {
				if(keys[keyIndex] > whole) {
					keyIndex = keyIndex - 26;
				}

				break;
			}

			keyIndex = keyIndex + 26;
		}

		if(keyIndex < 0) {
			keyIndex = keys.length - 26;
		}

		int frame = whole - (int)keys[keyIndex + 0];
		float tPoint = 0f;
		float tDirection;

		short[] curves = part.curves;
		// Slot 1 is the curve offset, with two shorts per frame (point, direction); a negative
		// offset leaves both parameters at 0.
		int curveIndex = (int)keys[keyIndex + 1];
		if(curveIndex >= 0) {
			curveIndex += frame * 2;
			float pointValue = curves[curveIndex + 0];
			float directionValue = curves[curveIndex + 1];
			// As in drawSprite, interpolation happens only when the next point value is larger,
			// and the direction is interpolated alongside it.
			if(fraction > 0f && curveIndex + 2 < curves.length) {
				if(curves[curveIndex + 2] > pointValue) {
					pointValue += (curves[curveIndex + 2] - pointValue) * fraction;
					directionValue += (curves[curveIndex + 3] - directionValue) * fraction;
				}
			}

			tPoint = pointValue * 3.051851e-05f;
			tDirection = directionValue * 3.051851e-05f;
		} else {
			tDirection = 0f;
		}

		// Position uses slots 2-13 (three constants and nine coefficients) and direction uses
		// slots 14-25.
		sampleCubicOffset(keys, keyIndex + 2, tempPoint, tPoint);

		keyIndex = keyIndex + 14;
		sampleCubicOffset(keys, keyIndex, tempDirection, tDirection);
		camera.setLookAt(tempPoint.x, tempPoint.y, tempPoint.z, tempDirection.x, tempDirection.y, tempDirection.z);

		// The part's field of view and clip distances serve this camera path.
		camera.setFov(part.fov);
		camera.setClipPlanes(part.nearClip, part.farClip);
	}

	public int getPartCount() {
		return parts.length;
	}

	public boolean isLooping(int index) {
		return parts[index].looping;
	}

	@Override
	public boolean equals(Object other) {
		// The cache lookup passes the path string, so a composite matches its sourcePath.
		String s = (String)other;
		return sourcePath.equals(s);
	}

	@Override
	public boolean isExpired() {
		// An entry is expired once any frame has passed since its last acquire.
		return lastUsedTime < GameCore.getFrameCount();
	}

	@Override
	public int getMemorySize() {
		return memorySize;
	}

	@Override
	public void unload() {
		imageNames = null;
		animationNames = null;

		parts = null;

		MemoryManager.release(memorySize);
		// Zeroed so that a second unload releases nothing more.
		memorySize = 0;
	}

	public static int[] indexScratch = new int[4];

	public static int[] scratchBuffer = new int[10];

}
