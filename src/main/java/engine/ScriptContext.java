/*
 * Runs compiled script functions on a small stack machine and schedules many script contexts
 * cooperatively. Each context holds call frames, a locals array and an operand stack, and execute
 * decodes 16-bit instructions of the current Function until the code ends or the context sleeps.
 * Calls go through pushFrame and returnFromFunction, or through invokeBuiltin and then the host
 * bridge when no script function has the name. Static state is shared by all contexts: globals,
 * the symbol list of member indexes, the script cache, the priority-ordered active and ready
 * lists, and a pool of worker contexts that call uses for nested synchronous calls. load or
 * importScript must fill the function table before startScript or call can find an entry point,
 * and runScheduler then steps each started, unpaused, live context once per pass.
 */
package engine;

import common.ChainedHashMap;
import common.LinkedDeque;
import common.ObjectList;
import engine.detail.BufferPool;
import engine.detail.DataTable;
import engine.detail.MemberIndex;
import engine.detail.ScriptValue;
import extend.Logger;

public final class ScriptContext {
   /**
    * Shared by every context and keyed by name; entries are created on first read by getOrCreate
    * or on first write by storeValue, and later writes copy into the same ScriptValue.
    */
   public static ChainedHashMap globals;
   /**
    * Drop in free heap across the last runScheduler pass, measured before and after the loop.
    */
   private static int memoryUsed;
   /**
    * Reset at the start of each runScheduler pass and bumped once per decoded instruction by every
    * context, including workers run through call, so it counts the whole pass.
    */
   private static int stepCount;
   /**
    * Holds DataTables looked up by script name so load and importScript reuse a table already
    * loaded; the static initializer registers it with MemoryManager.
    */
   private static BufferPool scriptCache = new BufferPool(1048576, 2097152);
   /**
    * MemberIndex entries; a struct value stores its entry's position here as its number, which
    * setSymbol binds and resolvePath reads back with symbols.get.
    */
   private static ObjectList symbols;
   /**
    * Kept in ascending priority order by insertByPriority, so lower priorities are stepped first
    * in a pass; create adds scheduled contexts here at priority 50.
    */
   private static ObjectList activeContexts;
   /**
    * Contexts queued during a pass; runScheduler merges them into activeContexts by priority at
    * the start of the next pass and then empties the list.
    */
   private static ObjectList readyContexts;
   /**
    * Worker contexts for call; call pre-increments poolIndex before indexing, so slot 0 is never
    * used and six nested calls fit before the index runs past the array.
    */
   private static ScriptContext[] contextPool;
   /**
    * One reusable argument array of nine values per worker; invokeFunction picks the one at the
    * current poolIndex when a worker calls a builtin.
    */
   private static ScriptValue[][] argumentPools;
   /**
    * Result slot per call depth; call returns the slot itself, so a later call at the same depth
    * overwrites a result the caller still holds.
    */
   private static ScriptValue[] returnValues;
   /**
    * Argument array shared by all non-worker contexts for builtin calls, so a builtin must read
    * its arguments before another builtin call reuses them.
    */
   private static ScriptValue[] defaultArgs;
   /**
    * Current nesting depth of call; 0 while no worker is running.
    */
   private static int poolIndex;
   /**
    * Marker pushed onto callStack at every script call and at startScript; the return opcode pops
    * and disposes spawned contexts until it reaches this marker.
    */
   private static ScriptContext frameSentinel;
   private static ScriptValue scratch;
   /**
    * Shared builder for names in spawnCall and text in describe; each user clears it before or
    * after its own use.
    */
   private static StringBuffer buffer;
   /**
    * Priority of the context runScheduler is about to step; spawnCall runs a child at once only
    * when the child's priority is below this value.
    */
   private static int priorityThreshold;
   /**
    * Priority requested by a script for its next spawn; spawnCall uses it when positive and then
    * resets it to 0, otherwise the child inherits the caller's priority.
    */
   private static int pendingPriority;
   /**
    * The three pending sizes are set together by a builtin and consumed by the next child
    * constructor, which falls back to 16, 32 and 64 unless all three are at least 1.
    */
   private static int pendingFrames;
   private static int pendingStack;
   private static int pendingData;
   /**
    * Last context runScheduler stepped; getTrace reads its trace.
    */
   private static ScriptContext running;
   /**
    * Children whose start spawnCall deferred; a spawnCall that runs a child at once drains the
    * entries added during that run.
    */
   private static LinkedDeque suspended;
   private Function currentFunction;
   private int priority;
   private ChainedHashMap functions;
   private ChainedHashMap moduleVars;
   private CallFrame[] frames;
   private int frameDepth;
   private ScriptValue[] locals;
   /**
    * Offset of the current frame in locals; local operand n means locals[localBase + n].
    */
   private int localBase;
   private ScriptValue[] stack;
   /**
    * Index of the next free stack slot; the value on top is stack[stackTop - 1].
    */
   private int stackTop;
   private String[] strings;
   private int[] ints;
   private short[] code;
   /**
    * Index of the next instruction in code; startScript only starts a context whose pc is 0.
    */
   private int pc;
   /**
    * runScheduler steps only contexts that startScript has started.
    */
   private boolean started;
   private boolean alive;
   /**
    * True only for pool contexts; workers refuse to spawn and take builtin arguments from
    * argumentPools.
    */
   private boolean isWorker;
   private boolean paused;
   /**
    * While above 0, execute returns at once; each scheduler step takes one off, and pause and
    * dispose each add one.
    */
   private int sleepTicks;
   /**
    * Amount reserved with MemoryManager in initialize and released again in dispose.
    */
   private int memoryCost;
   private ScriptBridge host;
   /**
    * Reused result holder for builtins, which invokeFunction copies onto the stack at once;
    * resolvePath also borrows it as a member index.
    */
   private ScriptValue returnValue = new ScriptValue();
   /**
    * Names of the functions being run, appended on call and popped on return, so it reads as a
    * call trace.
    */
   private ObjectList trace = new ObjectList();
   /**
    * Contexts spawned with this one as owner; pause, resume and dispose walk it recursively.
    */
   private ObjectList children;
   /**
    * For each frame, a sentinel followed by contexts spawned by one builtin; a return disposes
    * those contexts back to the sentinel.
    */
   private ObjectList callStack = new ObjectList();
   /**
    * Shared with every descendant through the child constructor; isNextToRun only looks at the
    * most recent waiter.
    */
   private ObjectList waiters;
   private ScriptContext parent;
   private String scriptName;

   /**
    * Binds value to the struct whose MemberIndex is found by symbol's position in the shared
    * symbols list.
    */
   public static void setSymbol(ScriptValue value, String symbol) {
      value.bindStruct(symbols.indexOf(symbol));
   }

   /**
    * Copies into an existing global rather than replacing it, so ScriptValue objects already
    * handed out keep tracking the global.
    */
   public static void setGlobal(String name, ScriptValue value) {
      storeValue(globals, name, value);
   }

   /**
    * Callers must ensure the stack has room and args holds at least argc values.
    */
   private void pushArgs(int argc, ScriptValue[] args) {
      for (int i = 0; i < argc; i++) {
         stack[stackTop++].assign(args[i]);
      }
   }

   /**
    * Saves the caller's state with the stack top lowered by argc, so the return lands where the
    * arguments began; the callee's locals start returnSlot slots past the caller's, e.g. base 4
    * with offset 3 gives base 7. A full frames array raises code 3 before any state changes.
    */
   private void pushFrame(int returnSlot, Function target, int argc) {
      try {
         frames[frameDepth].save(currentFunction, pc, localBase, stackTop - argc);
         frameDepth++;
      } catch (IndexOutOfBoundsException e) {
         throw new EngineException(3, "Function stack overflow");
      }

      currentFunction = target;
      localBase += returnSlot;
      strings = currentFunction.strings;
      ints = currentFunction.ints;
      code = currentFunction.code;
      pc = 0;
   }

   /**
    * Starts a child context on the function named by args[0], an underscore and the arity taken
    * from this builtin's name minus one; e.g. a builtin name ending in 3 with args[0] "Tick"
    * resolves to "Tick_2", and the arguments shift left by one so args[0] and args[1] become the
    * child's arguments.
    */
   private ScriptContext spawnCall(ScriptContext caller, String baseName, ScriptValue[] args, boolean global) {
      if (isWorker) {
         throw new RuntimeException("Don't start thread");
      } else {
         // A global spawn is owned by the root, so disposing the caller does not reach it through
         // the caller's children.
         ScriptContext owner = global ? getRoot() : caller;
         ScriptContext child = new ScriptContext(owner);
         int arity = arityOf(baseName) - 1;
         buffer.append(args[0].getString()).append('_').append(arity);
         String resolved = buffer.toString();
         buffer.setLength(0);

         for (int i = 0; i < arity; i++) {
            args[i].assign(args[i + 1]);
         }

         owner.children.add(child);
         child.startScript(resolved, args);
         if (pendingPriority <= 0) {
            child.priority = priority;
         } else {
            child.priority = pendingPriority;
            pendingPriority = 0;
         }

         // Lower than the priority being stepped: the child runs a step now, and children it
         // defers in turn are drained and stepped; otherwise it joins activeContexts in priority
         // order.
         if (child.priority < priorityThreshold) {
            if (readyContexts.indexOf(caller) < 0) {
               readyContexts.add(child);
               int suspendedMark = suspended.size();
               stepContext(child);

               while (suspended.size() > suspendedMark) {
                  ScriptContext delayed = (ScriptContext)suspended.removeAt(suspendedMark);
                  readyContexts.add(delayed);
                  stepContext(delayed);
               }
            } else if (child.priority < caller.priority) {
               readyContexts.add(child);
               stepContext(child);
            } else {
               suspended.addLast(child);
            }
         } else {
            insertByPriority(child);
         }

         return child;
      }
   }

   @Override
   public boolean equals(Object obj) {
      return this == obj;
   }

   /**
    * Expects the path segments on the stack with their count on top, and pops count plus one
    * slots. A negative slot names a module variable (-1) or a global by the first segment, e.g.
    * "a", "b", "c", 3 reads global a and then walks b and c; a non-negative slot starts from a
    * local and treats every segment as a path step.
    */
   private ScriptValue resolve(int slot) {
      int segmentCount = stack[stackTop - 1].getNumber();
      ScriptValue target;
      stackTop -= segmentCount + 1;
      int start = stackTop;
      if (slot < 0) {
         target = getOrCreate(slot == -1 ? moduleVars : globals, stack[start].getString()).deref();
         if (segmentCount == 1) {
            return target;
         }

         start++;
         segmentCount--;
      } else {
         target = locals[localBase + slot].deref();
      }

      return resolvePath(target, start, segmentCount);
   }

   /**
    * Walks one member or index per segment and creates any missing step as an empty entry before
    * resolving it again, so reads and writes through a path build the structure they need. A
    * string segment is first turned into the member's position using the MemberIndex of the
    * current struct.
    */
   private ScriptValue resolvePath(ScriptValue root, int position, int segmentCount) {
      int i = 0;
      ScriptValue current = root;

      for (; i < segmentCount; i++) {
         ScriptValue component = stack[position + i];
         ScriptValue next = current.resolve(component, symbols);
         if (next == null) {
            if (component.getType() == 3) {
               ScriptValue idx = returnValue;
               // The struct's number selects its MemberIndex in symbols, which maps the member
               // name to a position.
               MemberIndex members = (MemberIndex)symbols.get(current.getNumber());
               idx.setNumber(members.indexOf(component.getString()));
               current.setIndexed(idx, null);
            } else {
               current.setIndexed(component, null);
            }

            next = current.resolve(component, symbols);
         }

         current = next;
      }

      return current.deref();
   }

   /**
    * Reading an undefined global or module variable through resolve defines it as an empty value.
    */
   private static ScriptValue getOrCreate(ChainedHashMap map, String key) {
      ScriptValue existing = (ScriptValue)map.get(key);
      if (existing == null) {
         existing = new ScriptValue();
         map.put(key, existing);
      }

      return existing;
   }

   private static ScriptValue find(ChainedHashMap map, String key) {
      return (ScriptValue)map.get(key);
   }

   public boolean isAlive() {
      return alive;
   }

   /**
    * Expects path segments, their count and then the value to store on top, and pops count plus
    * two slots; the value slot is read after the pop since nothing overwrites it in between. Slot
    * meanings match resolve.
    */
   private void storeResolved(int slot) {
      ScriptValue source = stack[stackTop - 1];
      int segmentCount = stack[stackTop - 2].getNumber();
      stackTop -= segmentCount + 2;
      int start = stackTop;
      ScriptValue target;
      if (slot < 0) {
         target = getOrCreate(slot == -1 ? moduleVars : globals, stack[start].getString()).deref();
         if (segmentCount == 1) {
            target.assign(source);
            return;
         }

         start++;
         segmentCount--;
      } else {
         target = locals[localBase + slot].deref();
      }

      target = resolvePath(target, start, segmentCount);
      target.assign(source);
   }

   /**
    * Returns null for an ordinary call. Otherwise the deepest argument names the target, whose
    * trailing digit must equal arity minus one; the remaining arguments slide down one slot and
    * the stack shrinks by one, e.g. arity 3 leaves two arguments for the named target.
    */
   private String unwrapName(String name, int arity) {
      int hash = name.hashCode();
      String resolved;
      // names hashing into this range are indirect calls: the first argument names the real target
      if (hash >= -1442983381 && hash <= -1442983373) {
         resolved = stack[stackTop - arity].getString();
         if (arityOf(resolved) != arity - 1) {
            throw new RuntimeException("Don't call function " + resolved);
         }

         for (int i = arity; i > 0; i--) {
            stack[stackTop - i].assign(stack[stackTop - i + 1]);
         }

         stackTop--;
      } else {
         resolved = null;
      }

      return resolved;
   }

   /**
    * Expects path segments, their count, the operand value and then a number that becomes
    * applyBinary's second argument, and pops count plus three slots before updating the target in
    * place.
    */
   private void storeTarget(int slot) {
      int segmentCount = stack[stackTop - 1].getNumber();
      ScriptValue source = stack[stackTop - 2];
      int objectCount = stack[stackTop - 3].getNumber();
      stackTop -= objectCount + 3;
      int start = stackTop;
      ScriptValue target;
      if (slot < 0) {
         target = getOrCreate(slot == -1 ? moduleVars : globals, stack[start].getString()).deref();
         if (objectCount == 1) {
            target.applyBinary(source, segmentCount);
            return;
         }

         start++;
         objectCount--;
      } else {
         target = locals[localBase + slot].deref();
      }

      target = resolvePath(target, start, objectCount);
      target.applyBinary(source, segmentCount);
   }

   public static void clearCache() {
      scriptCache.clear();
   }

   /**
    * An unscheduled context is not added to activeContexts and keeps priority 0, so runScheduler
    * never steps it unless something else schedules it.
    */
   public static ScriptContext create(ScriptBridge host, int frameCount, int stackSize, int dataSize, boolean unscheduled) {
      ScriptContext context = new ScriptContext(host, frameCount, stackSize, dataSize);
      if (!unscheduled) {
         activeContexts.add(context);
         context.priority = 50;
      }

      return context;
   }

   /**
    * A first store keeps a new ScriptValue built from value in the map, and later stores copy into
    * that same object.
    */
   private static void storeValue(ChainedHashMap map, String key, ScriptValue value) {
      ScriptValue existing = (ScriptValue)map.get(key);
      if (existing == null) {
         map.put(key, new ScriptValue(value));
      } else {
         existing.assign(value);
      }
   }

   private static void removeValue(ChainedHashMap map, String key) {
      map.remove(key);
   }

   /**
    * A root context owns fresh function, module and waiter tables.
    */
   private ScriptContext(ScriptBridge host, int frameCount, int stackSize, int dataSize) {
      functions = new ChainedHashMap(256);
      moduleVars = new ChainedHashMap(128);
      children = new ObjectList();
      waiters = new ObjectList();
      initialize(host, frameCount, stackSize, dataSize);
   }

   /**
    * A child shares its source's functions, module variables and waiters but keeps its own
    * children, frames and stack.
    */
   private ScriptContext(ScriptContext source) {
      functions = source.functions;
      moduleVars = source.moduleVars;
      children = new ObjectList();
      waiters = source.waiters;
      // limits requested by the script apply only to the next spawned context
      if (pendingFrames >= 1 && pendingStack >= 1 && pendingData >= 1) {
         initialize(source.host, pendingFrames, pendingStack, pendingData);
         pendingFrames = 0;
         pendingStack = 0;
         pendingData = 0;
      } else {
         initialize(source.host, 16, 32, 64);
      }

      parent = source;
      scriptName = source.scriptName;
   }

   /**
    * Resets frames, stack and pc so the function runs from its start as the only frame; an unknown
    * name raises code 2.
    */
   private void enterFunction(String target) {
      Function resolved = (Function)functions.get(target);
      if (resolved == null) {
         throw new EngineException(2, "Invalid function " + target);
      } else {
         currentFunction = resolved;
         localBase = 0;
         strings = currentFunction.strings;
         ints = currentFunction.ints;
         code = currentFunction.code;
         frameDepth = 0;
         stackTop = 0;
         pc = 0;
      }
   }

   /**
    * One step plus one tick of sleep countdown, as runScheduler does for each context.
    */
   private void stepContext(ScriptContext context) {
      context.execute();
      if (context.sleepTicks > 0) {
         context.sleepTicks--;
      }
   }

   /**
    * Restores the caller and leaves one value where the arguments began, e.g. arguments saved from
    * slot 5 with the callee's top at 9 copy stack[8] into stack[5] and set stackTop to 6.
    */
   private void returnFromFunction() {
      frameDepth--;
      CallFrame frame = frames[frameDepth];
      currentFunction = frame.function;
      localBase = frame.localBase;
      pc = frame.pc;
      int target = frame.stackTop + 1;
      if (stackTop != target) {
         stack[target - 1].assign(stack[stackTop - 1]);
      }

      stackTop = target;
      strings = currentFunction.strings;
      ints = currentFunction.ints;
      code = currentFunction.code;
   }

   /**
    * Returns the script Function for the caller to enter; for any other name it pops the arguments
    * into a reused array, runs the builtin, pushes its result and returns null. Arguments are
    * capped at nine by the array sizes.
    */
   private Function invokeFunction(String name, int arity) {
      Function target = (Function)functions.get(name);
      if (target == null) {
         ScriptValue[] args;
         if (isWorker) {
            args = argumentPools[poolIndex];
         } else {
            args = defaultArgs;
         }

         stackTop -= arity;

         for (int i = 0; i < arity; i++) {
            args[i].assign(stack[stackTop + i]);
         }

         ScriptValue result = invokeBuiltin(name, args);
         stack[stackTop].assign(result);
         stackTop++;
         return null;
      } else {
         return target;
      }
   }

   /**
    * Reads the trailing character as a digit, e.g. "Main_0" gives 0 and "Tick_2" gives 2.
    */
   private int arityOf(String name) {
      return name.charAt(name.length() - 1) - 48;
   }

   public static int contextCount() {
      return activeContexts.size();
   }

   public static int getStepCount() {
      return stepCount;
   }

   public static ScriptValue getGlobal(String name) {
      return find(globals, name);
   }

   public static void removeGlobal(String name) {
      removeValue(globals, name);
   }

   /**
    * Looks only at contexts in activeContexts, not at ready or unscheduled ones.
    */
   public static boolean isScriptLoaded(String script) {
      for (int i = 0; i < activeContexts.size(); i++) {
         ChainedHashMap.EntryIterator iter = ((ScriptContext)activeContexts.get(i)).functions.values();

         while (iter.hasNext()) {
            if (((Function)iter.next()).script.equals(script)) {
               return true;
            }
         }
      }

      return false;
   }

   public int[] getSizes() {
      ScriptContext root = getRoot();
      return new int[]{root.frames.length, root.stack.length, root.locals.length};
   }

   /**
    * Follows parent links until a context with no parent.
    */
   public ScriptContext getRoot() {
      for (ScriptContext root = this; root != null; root = root.parent) {
         if (root.parent == null) {
            return root;
         }
      }

      return this;
   }

   /**
    * Each size is raised to a minimum, and memory cost follows locals, e.g. 64 locals reserve (64
    * + 32) * 24 + 1024 = 3328.
    */
   private void initialize(ScriptBridge host, int frameCount, int stackSize, int dataSize) {
      this.host = host;
      alive = true;
      // Each size is raised to a minimum, so 0 requests, as the frame sentinel uses, still give
      // usable arrays.
      frames = new CallFrame[Math.max(frameCount, 16)];

      for (int i = 0; i < frames.length; i++) {
         frames[i] = new CallFrame();
      }

      locals = new ScriptValue[Math.max(dataSize, 64)];

      for (int i = 0; i < locals.length; i++) {
         locals[i] = new ScriptValue();
      }

      stack = new ScriptValue[Math.max(stackSize, 32)];

      for (int i = 0; i < stack.length; i++) {
         stack[i] = new ScriptValue();
      }

      memoryCost = (locals.length + 32) * 24 + 1024;
      MemoryManager.reserve(memoryCost);
   }

   /**
    * Does nothing once pc has moved, so loading again does not restart a running script; the
    * sentinel marks the base of the call stack.
    */
   private void startScript(String name, ScriptValue[] args) {
      if (pc == 0) {
         enterFunction(name);
         pushArgs(arityOf(name), args);
         trace.append("Script " + scriptName);
         trace.append(name);
         callStack.append(frameSentinel);
         started = true;
      }
   }

   /**
    * A nested worker defers to the renderer's listener. Otherwise this context may run when nobody
    * waits, when it is the most recent waiter, or when that waiter is one of its ancestors.
    */
   public boolean isNextToRun() {
      if (isWorker && Renderer.isNested()) {
         if (Renderer.getListener() == this) {
            throw new RuntimeException("same thread");
         } else {
            return Renderer.getListener().isNextToRun();
         }
      } else if (waiters.size() == 0) {
         return true;
      } else {
         ScriptContext waiter = (ScriptContext)waiters.last();
         if (waiter != this) {
            ScriptContext parentChain = parent;

            while (parentChain != null) {
               if (parentChain == waiter) {
                  return true;
               }

               parentChain = parentChain.parent;
            }

            return false;
         } else {
            return true;
         }
      }
   }

   /**
    * Dispatches on the name's hash; any name not matched here goes to the host bridge.
    */
   private ScriptValue invokeBuiltin(String name, ScriptValue[] args) {
      ScriptValue result;
      switch (name.hashCode()) {
         case -2060038241:
            // Withdraws this context from the waiter list.
            waiters.remove(this);
            return null;
         case -1323136907:
            returnValue.setNumber(priority);
            return returnValue;
         case -1161610552:
         case -1161610551:
         case -1161610550:
         case -1161610549:
         case -1161610548:
         case -1161610547:
         case -1161610546:
         case -1161610545:
         case -1161610544:
            // Spawns a child owned by this context.
            returnValue.setObject(spawnCall(this, name, args, false));
            return returnValue;
         case -979743746:
            returnValue.setBoolean(isNextToRun());
            return returnValue;
         case -791767488:
         case -791767487:
         case -791767486:
         case -791767485:
         case -791767484:
         case -791767483:
         case -791767482:
         case -791767481:
         case -791767480:
            // The spawned child is also pushed on callStack, so it is disposed when the calling
            // function returns.
            ScriptContext child = spawnCall(this, name, args, false);
            callStack.append(child);
            returnValue.setObject(child);
            return returnValue;
         case -611829181:
            returnValue.setString(args[0].typeName());
            return returnValue;
         case -526561474:
            // Strings pass through unchanged; other values become their number in decimal text.
            if (args[0].getType() != 3) {
               returnValue.setString(String.valueOf(args[0].getNumber()));
            } else {
               returnValue.setString(args[0].getString());
            }

            return returnValue;
         case -448178345:
            returnValue.assign(args[0].deref().removeElement(args[1]));
            return returnValue;
         case -342935076:
            returnValue.setString(scriptName);
            return returnValue;
         case -240364744:
            // Adds this context as a waiter once, keeping duplicates out.
            if (waiters.indexOf(this) < 0) {
               waiters.append(this);
            }

            return null;
         case -232486942:
            returnValue.setString(describe());
            return returnValue;
         case -28462027:
         case -28462026:
         case -28462025:
         case -28462024:
         case -28462023:
         case -28462022:
         case -28462021:
         case -28462020:
         case -28462019:
            returnValue.setObject(spawnCall(this, name, args, true));
            return returnValue;
         case 73596374:
            Logger.log(args[0].toString());
            return null;
         case 86957174:
            // Non-numbers are parsed as decimal text, and text that fails to parse gives 0.
            if (args[0].getType() != 2) {
               try {
                  returnValue.setNumber(Integer.parseInt(args[0].getString()));
               } catch (Exception e) {
                  returnValue.setNumber(0);
               }
            } else {
               returnValue.setNumber(args[0].getNumber());
            }

            return returnValue;
         case 168237322:
            // Sizes for the next spawned child, each raised to the same minimum initialize uses.
            pendingFrames = Math.max(args[0].getNumber(), 16);
            pendingStack = Math.max(args[1].getNumber(), 32);
            pendingData = Math.max(args[2].getNumber(), 64);
            return null;
         case 168237323:
            pendingFrames = Math.max(args[0].getNumber(), 16);
            pendingStack = Math.max(args[1].getNumber(), 32);
            pendingData = Math.max(args[2].getNumber(), 64);
            // This variant also sets the next child's priority.
            pendingPriority = args[3].getNumber();
            return null;
         case 205528677:
            // Imports the script without replacing inherited functions, then force-imports the
            // script stored in a global named after it, if any.
            String script = args[0].getString();
            importScript(script, false);
            result = getGlobal(script);
            if (result != null && result.getString() != null) {
               importScript(result.getString(), true);
            }

            return null;
         case 464674174:
            if (args[0].getObject() instanceof ScriptContext) {
               ((ScriptContext)args[0].getObject()).dispose();
            }

            return null;
         case 557520195:
            // Registers a MemberIndex under the name, replacing an existing entry in place so
            // struct numbers already bound stay valid.
            int spot = symbols.indexOf(args[0].getString());
            if (spot >= 0) {
               symbols.set(spot, new MemberIndex(args[0].getString(), args[1].getString()));
            } else {
               symbols.add(new MemberIndex(args[0].getString(), args[1].getString()));
            }

            return null;
         case 606431309:
            returnValue.assign(args[0].deref().putAt(args[1], args[2]));
            return returnValue;
         case 930210730:
            returnValue.setArray(new ObjectList());
            return returnValue;
         case 1237835885:
            returnValue.assign(args[0].deref().pushValue(args[1]));
            return returnValue;
         case 1252859529:
            // Sleeps one tick, ending the current execute loop before its next instruction.
            sleepTicks = 1;
            return null;
         case 1252859530:
            sleepTicks = args[0].getNumber();
            return null;
         case 1264181185:
            returnValue.setBoolean(functions.get(args[0].getString()) != null);
            return returnValue;
         case 1538270043:
            returnValue.setObject(this);
            return returnValue;
         case 1600144837:
            setSymbol(args[0].deref(), args[1].getString());
            return null;
         case 2001045816:
            returnValue.setNumber(args[0].size());
            return returnValue;
         case 2004637079:
            unloadFunctionsFor(args[0].getString());
            return null;
         default:
            return host.callFunction(this, name, args);
      }
   }

   /**
    * Counts of active contexts, globals and module variables, comma separated.
    */
   private String describe() {
      buffer.setLength(0);
      buffer.append(activeContexts.size()).append(',');
      buffer.append(globals.size()).append(',');
      buffer.append(moduleVars.size());
      return buffer.toString();
   }

   /**
    * Scans from the end and inserts after the last entry with priority not above the new one, so
    * equal priorities keep arrival order; e.g. [10, 50, 50, 70] plus 50 inserts at index 3.
    */
   private static void insertByPriority(ScriptContext context) {
      int insertAt;
      for (insertAt = activeContexts.size(); insertAt > 0; insertAt--) {
         ScriptContext existing = (ScriptContext)activeContexts.get(insertAt - 1);
         if (context.priority >= existing.priority) {
            break;
         }
      }

      activeContexts.insert(insertAt, context);
   }

   public boolean isPaused() {
      return paused;
   }

   /**
    * Runs a function synchronously on the next pooled worker, sharing this context's tables, until
    * its code ends; the top of the worker's stack becomes the result, or null on an empty stack.
    */
   public ScriptValue call(String name, ScriptValue[] args) {
      ScriptContext worker = contextPool[++poolIndex];
      try {
         worker.host = host;
         worker.functions = functions;
         worker.moduleVars = moduleVars;
         worker.enterFunction(name);
         worker.pushArgs(worker.arityOf(name), args);

         // The worker runs until its code ends. A sleep it requests is counted down a tick per
         // step, as the scheduler does, so it only delays the loop.
         while (!worker.execute()) {
            if (worker.sleepTicks > 0) {
               worker.sleepTicks--;
            }
         }

         if (worker.stackTop > 0) {
            returnValues[poolIndex].assign(worker.stack[worker.stackTop - 1]);
         } else {
            returnValues[poolIndex].setNull();
         }

         worker.host = null;
         worker.functions = null;
         worker.moduleVars = null;
         return returnValues[poolIndex];
      } finally {
         // A call that fails still gives its depth back.
         poolIndex--;
      }
   }

   /**
    * Acts only when the script is cached; names are collected first and removed afterwards so the
    * table is not changed while being iterated.
    */
   public void unloadFunctionsFor(String script) {
      if (scriptCache.find(script) != null) {
         ChainedHashMap.EntryIterator iter = functions.values();
         ObjectList removed = new ObjectList();

         while (iter.hasNext()) {
            Function function = (Function)iter.next();
            if (function.script != null && function.script.equals(script)) {
               removed.add(function.name);
            }
         }

         for (int i = 0; i < removed.size(); i++) {
            functions.remove(removed.get(i));
         }
      }
   }

   /**
    * Replaces the whole function table with the script's functions, all marked inherited, then
    * force-imports the script named by a global with the same name. Main_0 starts only when the
    * context is scheduled.
    */
   public void load(String script) {
      functions.clear();
      moduleVars.clear();
      DataTable cached = (DataTable)scriptCache.find(script);
      if (cached == null) {
         cached = DataTable.load(script);
         scriptCache.add(cached);
      }

      for (int i = 0; i < cached.strings.length; i++) {
         String name = cached.strings[i];
         Function function = new Function(script, name, cached.stringLists[i], cached.intLists[i],
            cached.shortLists[i], true);
         functions.put(name, function);
      }

      waiters.clear();
      ScriptValue required = getGlobal(script);
      if (required != null && required.getString() != null) {
         importScript(required.getString(), true);
      }

      scriptName = script;
      if (readyContexts.indexOf(this) >= 0 || activeContexts.indexOf(this) >= 0) {
         startScript("Main_0", null);
      }
   }

   /**
    * Adds new functions and replaces non-inherited ones; inherited ones change only when replace
    * is true. A replacement keeps the owner script and inherited flag of the function it replaces.
    */
   public void importScript(String script, boolean replace) {
      DataTable cached = (DataTable)scriptCache.find(script);
      if (cached == null) {
         cached = DataTable.load(script);
         scriptCache.add(cached);
      }

      for (int i = 0; i < cached.strings.length; i++) {
         Function existing = (Function)functions.get(cached.strings[i]);
         if (existing == null || !existing.inherited || replace) {
            String owner;
            if (existing == null) {
               owner = script;
            } else {
               owner = existing.script;
            }

            boolean inherited;
            if (existing == null) {
               inherited = false;
            } else {
               inherited = existing.inherited;
            }

            String name = cached.strings[i];
            Function function = new Function(owner, name, cached.stringLists[i], cached.intLists[i],
               cached.shortLists[i], inherited);
            functions.put(name, function);
         }
      }
   }

   /**
    * The added sleep tick ends a running execute loop; paused contexts are skipped by
    * runScheduler, so the tick is only worked off after resume.
    */
   public void pause() {
      for (int i = 0; i < children.size(); i++) {
         ((ScriptContext)children.get(i)).pause();
      }

      paused = true;
      sleepTicks++;
   }

   public void resume() {
      for (int i = 0; i < children.size(); i++) {
         ((ScriptContext)children.get(i)).resume();
      }

      paused = false;
   }

   /**
    * Each child removes itself from this list as it is disposed, so the loop ends once every child
    * is gone.
    */
   public void dispose() {
      while (children.size() > 0) {
         ((ScriptContext)children.get(0)).dispose();
      }

      if (parent != null) {
         parent.callStack.remove(this);
         parent.children.remove(this);
      }

      waiters.remove(this);
      alive = false;
      sleepTicks++;
      MemoryManager.release(memoryCost);
   }

   /**
    * Steps each live, started, unpaused context once in priority order, disposes those whose code
    * finished, and drops dead ones from the list. Returns true when no active contexts remain.
    */
   public static boolean runScheduler() {
      long freeMemory = Runtime.getRuntime().freeMemory();
      stepCount = 0;
      if (readyContexts.size() > 0) {
         for (int i = 0; i < readyContexts.size(); i++) {
            insertByPriority((ScriptContext)readyContexts.get(i));
         }

         readyContexts.clear();
      }

      for (int i = 0; i < activeContexts.size(); i++) {
         ScriptContext context = (ScriptContext)activeContexts.get(i);
         priorityThreshold = context.priority;
         if (!context.alive) {
            // Stepping back the index keeps the entry that slides into this position from being
            // skipped.
            activeContexts.removeAt(i);
            i--;
         } else if (context.started && !context.paused) {
            running = context;
            if (context.execute()) {
               context.dispose();
            }

            if (context.sleepTicks > 0) {
               context.sleepTicks--;
            }
         }
      }

      memoryUsed = (int)(freeMemory - Runtime.getRuntime().freeMemory());
      return activeContexts.size() == 0;
   }

   public static ObjectList getTrace() {
      return running.trace;
   }

   /**
    * Returns true once pc passes the end of the code; false means the context slept and resumes at
    * pc next time.
    */
   private boolean execute() {
      dispatch:
      while (sleepTicks == 0 && pc < code.length) {
         stepCount++;
         // low 5 bits hold the opcode, the upper bits a biased operand or a jump target
         int instruction = code[pc++] & 0xffff;
         int opcode = instruction & 0x1f;
         // E.g. operand 5 is stored as (5 + 1024) << 5 | 2 = 32930, which decodes to opcode 2 and
         // operand 5; jump targets use the upper 11 bits unbiased.
         int operand = (instruction >> 5) - 1024;
         switch (opcode) {
            case 1:
               stack[stackTop].setBoolean(operand != 0);
               stackTop++;
               continue;
            case 2:
               stack[stackTop].setNumber(operand);
               stackTop++;
               continue;
            case 3:
               stack[stackTop].setNumber(ints[operand]);
               stackTop++;
               continue;
            case 4:
               stack[stackTop].setString(strings[operand]);
               stackTop++;
               continue;
            case 5: {
               ScriptValue value = locals[localBase + operand].deref();
               stack[stackTop].assign(value);
               stackTop++;
               continue;
            }
            case 6: {
               ScriptValue value = resolve(operand);
               stack[stackTop].assign(value);
               stackTop++;
               continue;
            }
            case 7: {
               stackTop--;
               ScriptValue target = locals[localBase + operand];
               // Storing a plain value into a local holding a reference writes through to the
               // referenced value; storing a reference replaces the local itself.
               if (target.getType() == 6 && stack[stackTop].getType() != 6) {
                  target = target.deref();
               }

               target.assign(stack[stackTop]);
               continue;
            }
            case 8:
               storeResolved(operand);
               continue;
            case 9:
               stackTop--;
               continue;
            case 10:
               stack[stackTop].setNull();
               stackTop++;
               continue;
            case 11:
               stackTop -= 2;
               // Compound assignment: the value and then a number passed as applyBinary's second
               // argument are popped and applied to the local in place.
               locals[localBase + operand].deref().applyBinary(stack[stackTop], stack[stackTop + 1].getNumber());
               continue;
            case 12:
               storeTarget(operand);
               continue;
            case 13: {
               stackTop--;
               // The caller pushes the callee's locals offset after the arguments, and it is
               // popped before the call is set up.
               int localOffset = stack[stackTop].getNumber();
               String name = strings[operand];
               int arity = arityOf(name);
               String resolved = unwrapName(name, arity);
               if (resolved != null) {
                  arity--;
               } else {
                  resolved = name;
               }

               trace.append(resolved);
               Function target = invokeFunction(resolved, arity);
               if (target == null) {
                  trace.pop();
                  continue;
               }

               pushFrame(localOffset, target, arity);
               callStack.append(frameSentinel);
               continue;
            }
            case 14: {
               // A return from the outermost frame ends the script by moving pc past the code.
               if (frameDepth < 1) {
                  pc = code.length;
                  continue;
               }

               trace.pop();
               returnFromFunction();
               // dispose of contexts synchronously spawned by the returning function
               while (true) {
                  ScriptContext spawned = (ScriptContext)callStack.pop();
                  if (spawned == frameSentinel) {
                     continue dispatch;
                  }

                  spawned.dispose();
               }
            }
            case 15:
               stackTop--;
               if (!stack[stackTop].asCondition()) {
                  pc = instruction >> 5;
               }
               continue;
            case 16:
               pc = instruction >> 5;
               continue;
            case 17:
               // Case matching: on equality both values are popped and control jumps; otherwise
               // only the candidate is popped so the tested value stays for the next case.
               if (stack[stackTop - 1].equals(stack[stackTop - 2])) {
                  stackTop -= 2;
                  pc = instruction >> 5;
                  continue;
               }

               stackTop--;
               continue;
            case 18:
               stack[stackTop - 1].applyUnary(operand);
               continue;
            case 19:
               stackTop--;
               stack[stackTop - 1].applyBinary(stack[stackTop], operand);
               continue;
            case 20:
               stack[stackTop].setReference(locals[operand + localBase]);
               stackTop++;
               continue;
            case 21: {
               ScriptValue value = resolve(operand);
               stack[stackTop].setReference(value);
               stackTop++;
               continue;
            }
            case 22:
               stackTop--;
               locals[localBase + operand].assign(stack[stackTop]);
               continue;
            case 23: {
               ScriptValue target = locals[localBase + operand];
               ObjectList list = target.getArray();
               if (list == null) {
                  list = new ObjectList();
                  target.setArray(list);
               }

               list.add(new ScriptValue(stack[--stackTop]));
               continue;
            }
            case 24:
               // Both conditional jumps leave the condition on the stack, unlike the popping jump
               // above.
               if (stack[stackTop - 1].asCondition()) {
                  pc = instruction >> 5;
               }
               continue;
            case 25:
               if (!stack[stackTop - 1].asCondition()) {
                  pc = instruction >> 5;
               }
               continue;
            case 26: {
               // skips debug-only code unless the Debug global is set
               ScriptValue debug = getGlobal("Debug");
               if (debug != null && !debug.isTrueValue()) {
                  pc += operand;
               }
               continue;
            }
            default:
               throw new EngineException(2, "Invalid command " + opcode);
         }
      }

      return pc >= code.length;
   }

   static {
      // Builds the seven worker contexts, each with a nine-value argument array, the shared
      // builtin arguments and the sentinel context.
      MemoryManager.register(scriptCache);
      globals = new ChainedHashMap(128);
      symbols = new ObjectList();
      activeContexts = new ObjectList();
      readyContexts = new ObjectList();
      contextPool = new ScriptContext[7];
      argumentPools = new ScriptValue[7][];
      returnValues = new ScriptValue[9];

      for (int i = 0; i < contextPool.length; i++) {
         contextPool[i] = new ScriptContext(null, 16, 32, 128);
         contextPool[i].isWorker = true;
         ScriptValue[] pool = new ScriptValue[9];

         for (int j = 0; j < pool.length; j++) {
            pool[j] = new ScriptValue();
         }

         argumentPools[i] = pool;
         returnValues[i] = new ScriptValue();
      }

      defaultArgs = new ScriptValue[9];

      for (int i = 0; i < defaultArgs.length; i++) {
         defaultArgs[i] = new ScriptValue();
      }

      poolIndex = 0;
      // Zero sizes are raised to the minimums; this context is used only as a marker.
      frameSentinel = new ScriptContext(null, 0, 0, 0);
      scratch = new ScriptValue();
      buffer = new StringBuffer();
      suspended = new LinkedDeque();
      priorityThreshold = 50;
   }

   /**
    * Caller state saved by pushFrame and restored by returnFromFunction.
    */
   private final class CallFrame {
      public Function function;
      public int pc;
      public int localBase;
      public int stackTop;

      public void save(Function function, int pc, int localBase, int stackTop) {
         this.function = function;
         this.pc = pc;
         this.localBase = localBase;
         this.stackTop = stackTop;
      }
   }

   /**
    * One compiled function with its string and integer constant pools and code; inherited is true
    * for functions from load and decides whether importScript may replace them.
    */
   private final class Function {
      public String script;
      public String name;
      public String[] strings;
      public int[] ints;
      public short[] code;
      public boolean inherited;

      public Function(String script, String name, String[] strings, int[] ints, short[] code, boolean inherited) {
         this.script = script;
         this.name = name;
         this.strings = strings;
         this.ints = ints;
         this.code = code;
         this.inherited = inherited;
      }
   }
}
