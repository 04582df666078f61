/*
 * Checks that property setters notify only when the value really changes, null included, and that
 * PropertyBinding keeps a JavaFX double and an integer property in step both ways until they are
 * unbound.
 */
package org.op.tools.properties;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import org.junit.Test;
import org.op.tools.fx.PropertyBinding;

/** The notifications the job parts and the panel binders rest on. */
public class NpPropertyTest {

	@Test
	public void listenersHearRealChangesOnly() {
		List<Object> heard = new ArrayList<>();
		NpPropertyInteger p = new NpPropertyInteger((src, v) -> heard.add(v), 3);
		// 3 equals the initial value, so no notification.
		p.set(3);
		assertEquals("a set to the same value tells nobody", 0, heard.size());
		p.set(5);
		p.set(5);
		assertEquals(List.of(5), heard);

		// With initial null, set(null) is silent, while null to "a" and "a" back to null each
		// notify; the list is then [5, "a", null].
		NpPropertyString s = new NpPropertyString(null, null);
		s.addListener((src, v) -> heard.add(v));
		s.set((String) null);
		s.set("a");
		s.set((String) null);
		assertEquals(List.of(5, "a"), heard.subList(0, 2));
		assertEquals(3, heard.size());
	}

	@Test
	public void bindingKeepsBothSidesInStepUntilUnbound() {
		List<Object> heard = new ArrayList<>();
		NpPropertyInteger np = new NpPropertyInteger((src, v) -> heard.add(v), 4);
		DoubleProperty fx = new SimpleDoubleProperty(0);
		PropertyBinding.bindBidirectional(fx, np);
		// Binding copies the integer's value into the DoubleProperty straight away.
		assertEquals(4.0, fx.get(), 0);

		fx.set(2.7); // a slider moved: truncated into the job, written back once
		assertEquals(2, np.get());
		assertEquals(2.0, fx.get(), 0);
		np.set(9); // the job changed, e.g. a preset was applied
		assertEquals(9.0, fx.get(), 0);
		// Only two notifications, because writing 2.0 back into fx does not make the integer
		// notify again.
		assertEquals(List.of(2, 9), heard);

		// After unbinding, neither side follows the other.
		PropertyBinding.unbindBidirectional(fx, np);
		fx.set(1);
		np.set(7);
		assertEquals(7, np.get());
		assertEquals(1.0, fx.get(), 0);
	}
}
