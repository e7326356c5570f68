/*
 * Builds, once per class name, a subclass of a user class whose primitive instance fields live in
 * a ByteBuffer rather than in the object, and returns a list view over that buffer.
 * instrumentClass gives each such field a byte offset and adds static readX/writeX methods to the
 * user class that call the typed get/put accessors of the generated subclass. It then rewrites
 * every declared method so field reads and writes go through those methods. The generated subclass
 * is StoredObjectImpl, renamed and reparented onto the user class. bindBuffer splits the buffer
 * into records of the summed field size and hands them to StoredObjectList.
 */
package se.ixvotia.lysator.dahlberg.storedobject;

import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CodeConverter;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;

public class StoredObjectFactory {
	/**
	 * Template for the generated setter: {0} field name, {1} Java type, {2} generated subclass,
	 * {3} capitalised type, {4} byte offset; the quoted braces are MessageFormat escapes for
	 * literal braces.
	 */
	private static final String writeFormat = 
			"private static final void write{0}(Object target, {1} val) '{' \n" +
			"	{2} storedObject = ({2}) target; \n" +
			"	storedObject.put{3}({4}, val); \n" +
			"'}'";
	
	/**
	 * Getter template with the same arguments; e.g. field x of type float at offset 4 yields float
	 * readx(Object) returning getFloat(4).
	 */
	private static final String readFormat = 
			"private static final {1} read{0}(Object target) '{' \n" + 
			"	{2} storedObject = ({2}) target; \n" + 
			"	return storedObject.get{3}({4}); \n" + 
			"'}'";

	/**
	 * Byte width of each primitive type name, summed to give field offsets and the record stride.
	 */
	private static Map<String, Integer> SIZE_OF_PRIMITIVES = new HashMap<String, Integer>();

	static {
		SIZE_OF_PRIMITIVES.put("long", 8);
		SIZE_OF_PRIMITIVES.put("double", 8);
		SIZE_OF_PRIMITIVES.put("int", 4);
		SIZE_OF_PRIMITIVES.put("float", 4);
		SIZE_OF_PRIMITIVES.put("short", 2);
		SIZE_OF_PRIMITIVES.put("char", 2);
		SIZE_OF_PRIMITIVES.put("byte", 1);
		SIZE_OF_PRIMITIVES.put("boolean", 1);
	}

	/**
	 * Generated subclass and stride per class name, so a class is rewritten on its first bind only.
	 */
	private static Map<String, Pair> BOUND_CLASSES = new HashMap<String, Pair>();

	private StoredObjectFactory() {
	}

	/**
	 * Returns a fixed-size list whose element i is the record starting at byte i * stride of the
	 * buffer.
	 */
	public static <E> List<E> bindBuffer(String className, ByteBuffer buffer) {
		Pair<Class<E>, Integer> pair = instrumentClass(className, buffer);
		Class<E> instrumentedClass = pair.one;
		int instrumentedClassSize = pair.two;
		// Integer division drops trailing bytes that do not fill a record, e.g. 1,200,000 / 12 =
		// 100,000; a class with no primitive instance fields has stride 0, so this throws
		// ArithmeticException.
		int size = buffer.capacity() / instrumentedClassSize;
		return new StoredObjectList<E>(size, instrumentedClassSize,
				buffer, instrumentedClass);
	}

	@SuppressWarnings("unchecked")
	private static <E> Pair<Class<E>, Integer> instrumentClass(String className,
			ByteBuffer buffer) {
		// Later binds of the same name reuse the cached class and stride.
		if (BOUND_CLASSES.containsKey(className)) {
			return BOUND_CLASSES.get(className);
		}
		try {
			ClassPool pool = ClassPool.getDefault();
			CtClass instrument = pool.get(className);

			String name = "se.ixvotia.lysator.dahlberg.storedobject.StoredObjectImpl";
			CtClass subClass = pool.get(name);
			// For a.b.C the subclass is named StoredObjectImpla_b_C; it keeps StoredObjectImpl's
			// accessors and its StoredObject interface but now extends the user class.
			String subClassName = name + className.replace('.', '_');
			subClass.setName(subClassName);
			subClass.setSuperclass(instrument);

			int offset = 0;

			CodeConverter converter = new CodeConverter();

			// Constructors are not rewritten, so the fields that they (or field initializers) use
			// stay in the class file for them.
			final Set<String> constructorFields = new HashSet<String>();
			for (CtConstructor constructor : instrument.getDeclaredConstructors()) {
				constructor.instrument(new ExprEditor() {
					@Override
					public void edit(FieldAccess access) {
						constructorFields.add(access.getFieldName());
					}
				});
			}

			// Offsets follow declaration order with no padding: an int followed by a long gets
			// offsets 0 and 4 and a stride of 12. Static and non-primitive fields stay ordinary
			// fields.
			for (CtField field : instrument.getDeclaredFields()) {
				if (field.getType().isPrimitive() && !Modifier.isStatic(field.getModifiers())) {
					String fieldName = field.getName();
					String type = field.getType().getName();
					// Capitalises the type name so that int selects putInt/getInt.
					String fieldType = type.substring(0, 1).toUpperCase()
							+ type.substring(1);

					// The offset is passed as a String so MessageFormat does not group its digits,
					// which would turn 1000 into 1,000 inside the generated source.
					Object[] args = new Object[] { fieldName, type, subClassName,
							fieldType, "" + offset };
					String write = MessageFormat.format(writeFormat, args);
					CtMethod writeMethod = CtNewMethod.make(write, instrument);
					instrument.addMethod(writeMethod);

					String read = MessageFormat.format(readFormat, args);
					CtMethod readMethod = CtNewMethod.make(read, instrument);
					instrument.addMethod(readMethod);

					String readString = "read" + fieldName;
					converter.replaceFieldRead(field, instrument, readString);

					String writeString = "write" + fieldName;
					converter.replaceFieldWrite(field, instrument, writeString);

					// Drops the field from the class file so instances carry no copy of it, unless a
					// constructor uses it.
					List fields = instrument.getClassFile().getFields();
					if (!constructorFields.contains(fieldName)) {
						fields.remove(field.getFieldInfo());
					}

					offset += SIZE_OF_PRIMITIVES.get(type);
				}
			}

			// Rewrites field access in methods only; constructor bodies keep touching the real
			// fields.
			for (CtMethod method : instrument.getDeclaredMethods()) {
				method.instrument(converter);
			}

			// Stops javassist from discarding this class's data when it is loaded, so it stays
			// usable while the subclass is loaded next.
			instrument.stopPruning(true);
			// The rewritten user class is loaded before the subclass, since loading the subclass
			// first would pull in the unmodified superclass.
			instrument.toClass();

			Class<E> instrumentedClass = (Class<E>) subClass.toClass();

			Pair<Class<E>, Integer> pair = new Pair<Class<E>, Integer>();
			pair.one = instrumentedClass;
			// The final offset equals the record size in bytes.
			pair.two = offset;
			BOUND_CLASSES.put(className, pair);
			return pair;
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (CannotCompileException e) {
			throw new RuntimeException(e);
		} catch (NotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static class Pair<O, T> {
		public O one;
		public T two;

		Pair() {
		}
	}
}
