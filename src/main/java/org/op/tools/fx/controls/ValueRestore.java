/*
 * Persists UI control state in per-context option stores and reapplies it when a control is bound
 * again. Each bind method derives an option id from the caller's id and applies a saved value if
 * one exists. Only after that does it add a listener that writes every later change, so the
 * restore does not write the value back. Stage geometry is stored as "x#y#w#h", optionally
 * prefixed "max", and clamped to the primary screen on restore. Colour-picker custom colours are
 * kept as a deduplicated list in the application store rather than the UI store.
 */
package org.op.tools.fx.controls;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.UiOptionsStore;
import org.op.tools.fx.FxTools;
import org.op.tools.os.OsTools;

/**
 * UI value store
 */
public class ValueRestore extends ContextOwner {
	/**
	 * One ValueRestore per context; getInstance creates it on the first request and reuses it
	 * afterwards.
	 */
	private static final SingletonsPerContext<ValueRestore> theInstances = new SingletonsPerContext<ValueRestore>();

	private static final String STR_MAX = "max";
	private static final String STR_SEP = "#";

	private final UiOptionsStore uistore;
	private final AppOptionsStore appstore;

	public static ValueRestore getInstance(final IContext ctx) {
		ValueRestore vr = theInstances.get(ctx);
		if (vr == null) {
			vr = new ValueRestore(ctx);
			theInstances.put(ctx, vr);
		}
		return vr;
	}

	private ValueRestore(final IContext ctx) {
		super(ctx);
		this.uistore = UiOptionsStore.getInstance(getContext());
		this.appstore = AppOptionsStore.getInstance(getContext());
	}

	/**
	 * A null control or id makes this a no-op, and any store error is logged and leaves the
	 * control unbound; every bind overload follows this pattern.
	 */
	public void bind(final CheckBox cb,final String id) {
		if (cb==null || id==null) return;
		try {
			final int uid=UiOptionsStore.getId(id, "text");
			final String strVal = this.uistore.getOption(uid);
			// The raw option is checked first, so a missing entry keeps the checkbox's current
			// state instead of forcing a boolean default.
			if (strVal!=null) {
				final boolean selected = this.uistore.getOptionBool(uid);
				cb.setSelected(selected);
			}
			cb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
					ValueRestore.this.uistore.setOption(uid,newValue.booleanValue());
				}});

		} catch (final Exception ex) {
			log(ex);
		}
	}

	public void bind(final Labeled l,final String id) {
		if (l==null || id==null) return;
		try {
			final int uid=UiOptionsStore.getId(id, "text");
			final String saved = this.uistore.getOption(uid);
			if (saved!=null) {
				l.setText(saved);
			}
			l.textProperty().addListener(new ChangeListener<String>() {
				@Override public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
					ValueRestore.this.uistore.setOption(uid,newValue);
				}});

		} catch (final Exception ex) {
			log(ex);
		}
	}

	public void bind(final Slider sld,final String id) {
		if (sld==null || id==null) return;
		try {
			final int uid=UiOptionsStore.getId(id, "text");
			// Sentinel: a result equal to it means nothing was stored and the slider keeps its
			// value, so a saved value of exactly -99.123 is treated the same way.
			final double defaultVal = -99.123;
			final double saved = this.uistore.getOptionAsDouble(uid,defaultVal);
			if (saved!=defaultVal) {
				sld.setValue(saved);
			}
			sld.valueProperty().addListener(new ChangeListener<Number>() {
				@Override public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
					ValueRestore.this.uistore.setOption(uid,newValue.doubleValue());
				}});

		} catch (final Exception ex) {
			log(ex);
		}
	}

	public void bind(final SplitPane sp,final String id,final double defaultVal) {
		if (sp==null || id==null) return;
		try {
			final int uid=UiOptionsStore.getId(id, "text");
			double divPos = this.uistore.getOptionAsDouble(uid);
			// Zero counts as unsaved, so a divider stored at exactly 0 comes back at defaultVal;
			// for example, with defaultVal 0.3 and no entry, the divider is placed at 0.3.
			if (divPos==0) divPos=defaultVal;

			sp.setDividerPositions(new double[] {divPos});
			System.out.println("set divpos "+divPos);

			// Only the first divider is restored and tracked; if the pane has no divider yet,
			// get(0) throws and the error is logged.
			sp.getDividers().get(0).positionProperty().addListener(new ChangeListener<Number>() {
				@Override public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
					ValueRestore.this.uistore.setOption(uid,newValue.doubleValue());
					System.out.println("divpos "+newValue.doubleValue()+", before: "+oldValue.doubleValue());
				}});
		} catch (final Exception ex) {
			log(ex);
		}
	}


	public void bind(final Stage s,final String id) {
		if (s==null || id==null) return;
		try {
			final int uid=UiOptionsStore.getId(id, "text");
			final String saved = this.uistore.getOption(uid);
			if (saved!=null) {
				restoreStage(s,saved);
			}

			// One listener serves x, y, width and height, so a move or resize calls saveStage once
			// per changed property, each call made under the listener's own lock.
			final ChangeListener<Number> listener= new ChangeListener<Number>() {
				Object lock=new Object();
				@Override public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
					synchronized (this.lock) {
						saveStage(s,uid);
					}
				}};
				s.xProperty().addListener(listener);
				s.yProperty().addListener(listener);
				s.widthProperty().addListener(listener);
				s.heightProperty().addListener(listener);

		} catch (final Exception ex) {
			log(ex);
		}
	}

	public void bind(final TabPane tp,final String id) {
		if (tp==null || id==null) return;
		try {
			final int uid=UiOptionsStore.getId(id, "text");
			final String strVal = this.uistore.getOption(uid);
			if (strVal!=null) {
				// The saved index is selected as stored, with no check against the current tab
				// count.
				final int selId = this.uistore.getOptionAsInt(uid);
				tp.getSelectionModel().select(selId);
			}
			tp.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
				@Override public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
					ValueRestore.this.uistore.setOption(uid,newValue.intValue());
				}});

		} catch (final Exception ex) {
			log(ex);
		}
	}


	public void bind(final TextField tf,final String id) {
		if (tf==null || id==null) return;
		try {
			final int uid=UiOptionsStore.getId(id, "text");
			final String saved = this.uistore.getOption(uid);
			if (saved!=null) {
				tf.setText(saved);
			}
			tf.textProperty().addListener(new ChangeListener<String>() {
				@Override public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
					ValueRestore.this.uistore.setOption(uid,newValue);
				}});

		} catch (final Exception ex) {
			log(ex);
		}
	}

	public void bind(final TitledPane tp,final String id) {
		if (tp==null || id==null) return;
		try {
			// The only bind that builds its option id with "selected" instead of "text".
			final int uid=UiOptionsStore.getId(id, "selected");
			final String strVal = this.uistore.getOption(uid);
			if (strVal!=null) {
				final boolean selected = this.uistore.getOptionBool(uid);
				tp.setExpanded(selected);
			}
			tp.expandedProperty().addListener(new ChangeListener<Boolean>() {
				@Override public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
					ValueRestore.this.uistore.setOption(uid,newValue.booleanValue());
				}});

		} catch (final Exception ex) {
			log(ex);
		}
	}


	public void bind(final ToggleButton tb, final String id) {
		if (tb==null || id==null) return;
		try {
			final int uid=UiOptionsStore.getId(id, "text");
			final String strVal = this.uistore.getOption(uid);
			if (strVal!=null) {
				final boolean selected = this.uistore.getOptionBool(uid);
				tb.setSelected(selected);
			}
			tb.selectedProperty().addListener(new ChangeListener<Boolean>() {
				@Override public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
					ValueRestore.this.uistore.setOption(uid,newValue.booleanValue());
				}});

		} catch (final Exception ex) {
			log(ex);
		}
	}

	/**
	 * Rebuilds the picker's custom colours from the stored history and then keeps that history
	 * updated. With addTransparent, TRANSPARENT is placed first and zero-opacity history entries
	 * are skipped so it is not listed twice. Entries that Color.web cannot parse are dropped
	 * silently.
	 */
	public void bindCustomColors(final ColorPicker cp,final boolean addTransparent){
			cp.getCustomColors().clear();
			if (addTransparent) cp.getCustomColors().add(Color.TRANSPARENT);
			final List<String> hist = this.appstore.getOptionAsList(AppOptionsStore.OPT_CUSTOM_COLOR_HIST);
			for (final String s:hist) {
				try {
					Color col = Color.web(s);
					if (addTransparent) {
						if (!(col.getOpacity()>0)) continue;
					}
					cp.getCustomColors().add(col);
				} catch (final Exception e) {}
			}
			// Each save rebuilds the whole list in order: it leaves out nulls and zero-opacity
			// colours (including the added TRANSPARENT) and keeps one copy of colours with the
			// same toString.
			cp.getCustomColors().addListener(new InvalidationListener() {
				@Override
				public void invalidated(final Observable observable) {
					final List<String> hist = new ArrayList<String>();
					for (final Color c:cp.getCustomColors()) {
						if (c==null) continue;
						if (!(c.getOpacity()>0)) continue;
						final String hex = c.toString();
						if (hist.contains(hex)) continue;
						hist.add(hex);
					}
					ValueRestore.this.appstore.setOption(AppOptionsStore.OPT_CUSTOM_COLOR_HIST, hist);
				}

			});

	}

	@SuppressWarnings("unused")
	private Color getColor(final String t) {
		try {
			if (t.length()!=6) return null;
			return Color.valueOf("#"+t);

		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * Parses "[max]x#y#w#h". On a 1920x1080 screen, "max-5#20#300#2000" gives x 0, y 20, width 600
	 * (the minimum) and height 1080 (the screen limit), then maximizes the stage and sets it to
	 * the primary screen bounds. A missing part or a non-integer throws and is logged, and fields
	 * set before the failure stay applied.
	 */
	private void restoreStage(final Stage s,String saved) {
		if (s==null) return;
		try {
			boolean maximized=false;
			if (saved.startsWith(STR_MAX)) {
				maximized=true;
				// replace removes every occurrence of "max", not just the prefix.
				saved =saved.replace(STR_MAX,"");
			}

			final int scrw=(int) Screen.getPrimary().getBounds().getWidth();
			final int scrh=(int) Screen.getPrimary().getBounds().getHeight();

			// clamp the saved bounds to the primary screen
			final String[] savedArr = saved.split(STR_SEP);
			int x = Integer.parseInt(savedArr[0]);
			s.setX(Math.max(0, x));
			int y = Integer.parseInt(savedArr[1]);
			s.setY(Math.max(0, y));
			int w = Integer.parseInt(savedArr[2]);
			s.setWidth(Math.min(scrw, Math.max(600, w)));
			int h = Integer.parseInt(savedArr[3]);
			s.setHeight(Math.min(scrh, Math.max(400, h)));
			if (maximized) {
				s.setMaximized(true);
				final Screen screen = Screen.getPrimary();
				s.setX(screen.getBounds().getMinX());
				s.setY(screen.getBounds().getMinY());
				s.setWidth(screen.getBounds().getWidth());
				s.setHeight(screen.getBounds().getHeight());

			}


		} catch (final Exception ex) {
			log(ex);
		}
	}

	/**
	 * The listener only schedules this; the geometry is read and written inside a worker task. A
	 * non-maximized stage at x 100, y 50, sized 1024x768, stores "100#50#1024#768"; maximized and
	 * not on Mac, that entry becomes "max100#50#1024#768".
	 */
	private void saveStage(final Stage s,final int uid) {
		if (s==null) return;

		FxTools.getInstance(getContext()).runInWorker(new Runnable() {
			@Override
			public void run() {
				try {
					final OsTools osTools = getContext().getTools().osTools;
					// When not maximized, and always on Mac, the bounds are written
					// without the prefix. Otherwise the last stored bounds are kept and only
					// marked "max", so restoring un-maximizes to the earlier size.
					if (
							(!s.isMaximized()) ||
							(osTools.isOsMac())
							) {
						//on windows, only save the bounds when the window is not maximized
						String set="";
						set+=((int)s.getX())+STR_SEP;
						set+=((int)s.getY())+STR_SEP;
						set+=((int)s.getWidth())+STR_SEP;
						set+=((int)s.getHeight());
						ValueRestore.this.uistore.setOption(uid,set);
					} else {
						final String option = ValueRestore.this.uistore.getOption(uid);
						if (option!=null) {
							// Stripping before prefixing keeps exactly one "max" however often a
							// maximized stage fires changes; with no stored entry yet, nothing is
							// written.
							String set=option.replace(STR_MAX,"");
							set=STR_MAX+set;
							ValueRestore.this.uistore.setOption(uid,set);
						}
					}
				} catch (final Exception ex) {
					log(ex);
				}
			}
		});
	}

}
