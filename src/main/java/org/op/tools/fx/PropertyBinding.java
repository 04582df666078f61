/*
 * Keeps a JavaFX property and an Np property in step in both directions. Each bindBidirectional
 * overload first copies the Np value into the Fx property, then adds a change listener on the Fx
 * side and an Np listener on the Np side, each writing into the other, and files both listeners in
 * a static map under a PropertyPair. unbindBidirectional looks that pair up again and removes
 * exactly those listeners. Overloads differ only in how values cross over: casts, numeric
 * narrowing, String.valueOf or a StringConverter.
 */
package org.op.tools.fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.util.StringConverter;

import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyListener;
import org.op.tools.properties.NpPropertyString;

@SuppressWarnings("javadoc")
public class PropertyBinding {

    /**
     * Keyed by PropertyPair, which compares by identity; the map keeps strong references to every
     * bound property until unbindBidirectional removes the entry. It is a plain HashMap with no
     * locking.
     */
    private static HashMap<PropertyPair, List<Object>> addedListeners = new HashMap<>();

    public PropertyBinding() {
        super();
    }

    public static void bindBidirectional(final BooleanProperty fxProp, final NpPropertyBoolean npProp) {
        ArrayList<Object> listeners = new ArrayList<>();

        // fx side, updates the apoo property
        ChangeListener<Boolean> observerFx = new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                npProp.set((boolean) newValue);
            }
        };
        listeners.add(observerFx);

        // apoo side
        NpPropertyListener observerNp = new NpPropertyListener() {
            @Override
            public void invoke(NpProperty source, Object newVal) {
                // newVal must be a Boolean; unboxing null throws NullPointerException and another
                // type throws ClassCastException.
                fxProp.set((boolean) newVal);
            }
        };
        listeners.add(observerNp);

        // The initial copy runs before either listener is attached, so it doesn't echo back into
        // npProp. Later, an Fx change sets npProp, whose listener sets the same value back; the Fx
        // property fires change listeners only when its value really changes, so the round trip
        // stops there.
        fxProp.set(npProp.get()); // initial
        fxProp.addListener(observerFx);
        npProp.addListener(observerNp);
        addedListeners.put( new PropertyPair(fxProp, npProp), listeners);
    }

    public static void bindBidirectional(final DoubleProperty fxProp, final NpPropertyDouble npProp) {
        ArrayList<Object> listeners = new ArrayList<>();

        // fx side, updates the apoo property
        ChangeListener<Number> observerFx = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                npProp.set(newValue.doubleValue());
            }
        };
        listeners.add(observerFx);

        // apoo side
        NpPropertyListener observerNp = new NpPropertyListener() {
            @Override
            public void invoke(NpProperty source, Object newVal) {
                // (double) newVal only accepts a Double; a Float or Integer from npProp would
                // throw ClassCastException.
                fxProp.set((double) newVal);
            }
        };
        listeners.add(observerNp);

        fxProp.set(npProp.get()); // initial
        fxProp.addListener(observerFx);
        npProp.addListener(observerNp);
        addedListeners.put( new PropertyPair(fxProp, npProp), listeners);
    }

    public static void bindBidirectional(final DoubleProperty fxProp, final NpPropertyInteger npProp) {
        ArrayList<Object> listeners = new ArrayList<>();

        // fx side, updates the apoo property
        ChangeListener<Number> observerFx = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // intValue truncates toward zero: 2.9 stores 2 and -2.9 stores -2.
                npProp.set(newValue.intValue());
            }
        };
        listeners.add(observerFx);

        // apoo side
        NpPropertyListener observerNp = new NpPropertyListener() {
            @Override
            public void invoke(NpProperty source, Object newVal) {
                // Needs an Integer from npProp; the int is then widened to double for fxProp.
                fxProp.set((int) newVal);
            }
        };
        listeners.add(observerNp);

        fxProp.set(npProp.get()); // initial
        fxProp.addListener(observerFx);
        npProp.addListener(observerNp);
        addedListeners.put( new PropertyPair(fxProp, npProp), listeners);
    }

    /**
     * Raw ObjectProperty: any Fx value is stored as text, and an Np value is set on the Fx side as
     * the very object npProp passes, without conversion.
     */
    public static void bindBidirectional(final ObjectProperty fxProp, final NpPropertyString npProp) {
        ArrayList<Object> listeners = new ArrayList<>();

        // fx side, updates the apoo property
        ChangeListener<Object> observerFx = new ChangeListener<Object>() {
            @Override
            public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
                // String.valueOf turns a null Fx value into the text "null".
                npProp.set( String.valueOf( newValue ) );
            }
        };
        listeners.add(observerFx);

        // apoo side
        NpPropertyListener observerNp = new NpPropertyListener() {
            @Override
            public void invoke(NpProperty source, Object newVal) {
                fxProp.set(newVal);
            }
        };
        listeners.add(observerNp);

        fxProp.set(npProp.get()); // initial
        fxProp.addListener(observerFx);
        npProp.addListener(observerNp);
        addedListeners.put( new PropertyPair(fxProp, npProp), listeners);
    }

    /**
     * Binds a Fx StringProperty as well as a numeric NpProperty with the help of a NumberStringConverter
     * 
     * @param fxProp        Fx property type to bind
     * @param npProp        Np property type to bind
     * @param converter     an converter e.g. a NumberStringConverter
     */
    public static void bindBidirectional(final StringProperty fxProp, final NpPropertyDouble npProp, final StringConverter<Number> converter) {
        ArrayList<Object> listeners = new ArrayList<>();

        // fx side, updates the apoo property
        ChangeListener<String> observerFx = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // parseNumber returns null for text the converter rejects or maps to null, so
                // unparsable input, such as "abc" with a NumberStringConverter, leaves npProp as
                // it was while the field keeps showing the typed text.
                Number parsed = parseNumber(converter, newValue);
                if (parsed != null) npProp.set(parsed.doubleValue());
            }
        };
        listeners.add(observerFx);

        // apoo side
        NpPropertyListener observerNp = new NpPropertyListener() {
            @Override
            public void invoke(NpProperty source, Object newVal) {
                fxProp.set(converter.toString((double) newVal));
            }
        };
        listeners.add(observerNp);

        // The initial text is the converter's formatting of the Np value, set before the listeners
        // are attached.
        fxProp.set( converter.toString(npProp.get()) ); // initial
        fxProp.addListener(observerFx);
        npProp.addListener(observerNp);
        addedListeners.put( new PropertyPair(fxProp, npProp), listeners);
    }

    public static void bindBidirectional(final StringProperty fxProp, final NpPropertyInteger npProp, final StringConverter<Number> converter) {
        ArrayList<Object> listeners = new ArrayList<>();

        // fx side, updates the apoo property
        ChangeListener<String> observerFx = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                Number parsed = parseNumber(converter, newValue);
                // Text is parsed as any Number and narrowed by intValue, so "3.7" stores 3 with a
                // converter that accepts decimals.
                if (parsed != null) npProp.set(parsed.intValue());
            }
        };
        listeners.add(observerFx);

        // apoo side
        NpPropertyListener observerNp = new NpPropertyListener() {
            @Override
            public void invoke(NpProperty source, Object newVal) {
                fxProp.set(converter.toString((int) newVal));
            }
        };
        listeners.add(observerNp);

        fxProp.set( converter.toString(npProp.get()) ); // initial
        fxProp.addListener(observerFx);
        npProp.addListener(observerNp);
        addedListeners.put( new PropertyPair(fxProp, npProp), listeners);
    }

    public static void bindBidirectional(final StringProperty fxProp, final NpPropertyString npProp) {
        ArrayList<Object> listeners = new ArrayList<>();

        // fx side, updates the apoo property
        ChangeListener<String> observerFx = new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                npProp.set( newValue );
            }
        };
        listeners.add(observerFx);

        // apoo side
        NpPropertyListener observerNp = new NpPropertyListener() {
            @Override
            public void invoke(NpProperty source, Object newVal) {
                fxProp.set((String) newVal);
            }
        };
        listeners.add(observerNp);

        fxProp.set(npProp.get()); // initial
        fxProp.addListener(observerFx);
        npProp.addListener(observerNp);
        addedListeners.put( new PropertyPair(fxProp, npProp), listeners);
    }

    /**
     * Treats any RuntimeException from the converter as no value; callers skip the update on null.
     */
    private static Number parseNumber(StringConverter<Number> converter, String text) {
        try {
            return converter.fromString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Lookup works because a fresh PropertyPair equals the stored one when both properties are the
     * same objects. The entry is removed first, so a second call, or a call for a pair never
     * bound, just returns.
     */
    public static void unbindBidirectional(Property fxProp, NpProperty npProp) {
        PropertyPair pp = new PropertyPair(fxProp, npProp);
        List<Object> al = addedListeners.remove(pp);
        if (al == null) return;
        // Stored listeners are sorted by type: ChangeListeners came from the Fx side and
        // NpPropertyListeners from the Np side, each removed from the property it was added to.
        for (Object obs : al) {
            if (obs instanceof ChangeListener) {
                fxProp.removeListener((ChangeListener<?>) obs);
            } else if (obs instanceof NpPropertyListener) {
                npProp.removeListener((NpPropertyListener) obs);
            }
        }
    }
}
