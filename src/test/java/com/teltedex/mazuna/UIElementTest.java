/*
 * Robolectric tests of UIElement's text cells, string helpers, slide and fade animation, colour,
 * shake and jump, scroll areas and touch lookup. Each test builds elements on the font texture
 * made before it, and drives them with the static UIElement.updateAll. Elements stay listed
 * statically until UIElement.remove or removeAll takes them out, which is why touch lookups can
 * find them.
 */
package com.teltedex.mazuna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIElementTest {
	private Texture font;

	/**
	 * Runs before every test, so each one gets a fresh engine and its own font texture.
	 */
	@Before
	public void fresh() {
		Host.engine();
		font = new Texture(OpenGLES20Activity.context, "hud/font.png", 1, 0, 0);
	}

	/**
	 * Builds an element at 100,100 with size 32 and scale 0.8; only the cell count and alignment
	 * vary.
	 */
	private UIElement text(int chars, int align) {
		return new UIElement(null, font, 100, 100, 32, 0.8f, chars, align);
	}

	@Test
	public void textNumberIconAndSubstringCells() {
		UIElement e = text(5, UIElement.ALIGN_LEFT);
		// Five cells at size 32 and scale 0.8 give a width of 134.4.
		assertEquals(134.4f, e.width, 1e-3f);
		e.setString("AB", 1);
		// 'A' is 65, and (65 - 32) * 0.0625 = 2.0625, whose fraction 0.0625 is the first u, the
		// same rule used further down.
		assertEquals(0.0625f, e.mb.uvs[0], 1e-6f);
		assertEquals(0.625f, e.mb.uvs[1], 1e-6f);
		assertEquals(1, e.needUpdate);
		e.setNumber("14", "", false);
		assertEquals(0.25f, e.mb.uvs[0], 1e-6f);
		assertEquals(0.25f, e.mb.uvs[9], 1e-6f);
		e.setNumber(5, "P", false);
		assertEquals(0.5f, e.mb.uvs[0], 1e-6f);
		assertEquals(0.75f, e.mb.uvs[1], 1e-6f);
		assertEquals(0.25f, e.mb.uvs[9], 1e-6f);
		e.setIcon(19, 8);
		assertEquals(0.375f, e.mb.uvs[0], 1e-6f);
		assertEquals(0.25f, e.mb.uvs[1], 1e-6f);
		e.set3Icons(1, 2, 3, 4);
		assertEquals(0.75f, e.mb.uvs[16], 1e-6f);
		e.setSubstring("HELLO", 0, 1);
		assertEquals("H", e.currentText);
		// Index 8 holds the second cell's u: with a length of 1 that cell is a space, and with the
		// full length it is 'E'.
		assertEquals(((' ' - 32) * 0.0625f) % 1, e.mb.uvs[8], 1e-6f);
		e.setSubstring("HELLO", 0, 5);
		assertEquals((('E' - 32) * 0.0625f) % 1, e.mb.uvs[8], 1e-6f);
		// One update clears the needUpdate flag that the setters raised.
		UIElement.updateAll(1);
		assertEquals(0, e.needUpdate);
	}

	@Test
	public void stringsFromResourcesAndStringHelpers() {
		assertEquals("PLAY", UIElement.getStringResource("play"));
		// An unknown resource name gives an empty string, not an exception.
		assertEquals("", UIElement.getStringResource("no_such_string"));
		assertEquals(4, UIElement.getStringResourceLength("play"));
		assertEquals("PLAY", UIElement.getStringResource(R.string.play));
		// Words are packed into split0 up to ten characters and the rest go to split1, so "HELLO
		// BIG" (9) fits and "WORLD" wraps.
		UIElement.splitWords("HELLO BIG WORLD", 10);
		assertEquals("HELLO BIG", UIElement.split0);
		assertEquals("WORLD", UIElement.split1);
		// A '#' forces the break even when the text would fit.
		UIElement.splitWords("ONE#TWO THREE", 10);
		assertEquals("ONE", UIElement.split0);
		assertEquals("TWO THREE", UIElement.split1);
		UIElement.splitWords("SHORT", 10);
		assertEquals("", UIElement.split1);
		assertEquals("a7", UIElement.concatString("a", 7));
		assertEquals("b", UIElement.concatString("", "b"));
		assertEquals("t1.5", UIElement.concatString("t", 1.5f));
		assertEquals("x3y0.5", UIElement.concatString("x", 3L, "y", 0.5));
		assertEquals((char) 156 + " GO " + (char) 159, UIElement.convertButtonString("(A) GO [R1]"));
	}

	@Test
	public void elementsSlideAndFadeInAndOutThroughUpdateAll() {
		UIElement e = text(5, UIElement.ALIGN_LEFT);
		float home = e.m.x;
		// Switching off starts a move; the loop runs until the element is invisible, which leaves
		// it at tx, and switching it back on returns it to its home x.
		e.setOn(0, 0);
		assertEquals(1, e.moving);
		for (int i = 0; i < 100 && e.visible == 1; i++) UIElement.updateAll(1);
		assertEquals(0, e.visible);
		assertEquals(e.tx, e.m.x, 0);
		assertFalse(UIElement.anyMoving());
		e.setOn(1, 0);
		for (int i = 0; i < 100 && e.moving == 1; i++) UIElement.updateAll(1);
		assertEquals(home, e.m.x, 0);

		UIElement c = text(3, UIElement.ALIGN_CENTRE);
		c.setOn(0, 0);
		for (int i = 0; i < 100 && c.visible == 1; i++) UIElement.updateAll(1);
		assertEquals(c.ty, c.m.y, 0);

		UIElement f = text(3, UIElement.ALIGN_LEFT);
		f.setFadeOutMode(true);
		assertEquals(1, f.fadeOut);
		assertEquals(1, f.m.color_override);
		assertEquals(1.0f, f.m.color_diffuse[1], 0);
		f.setOn(0, 0);
		// Two frames of fading take alpha from 1.0 to 0.8, 0.1 per frame, so ten more frames end
		// the fade and hide the element.
		UIElement.updateAll(2);
		assertEquals(0.8f, f.m.color_diffuse[3], 1e-5f);
		UIElement.updateAll(10);
		assertEquals(0, f.visible);
		f.setOn(1, 1);
		assertEquals(1.0f, f.m.color_diffuse[3], 0);
	}

	@Test
	public void colourAndAlphaKeepEachOther() {
		UIElement e = text(3, UIElement.ALIGN_LEFT);
		// setColor keeps the alpha and setAlpha keeps the colour, so each setter can be called in
		// any order.
		e.setColor(1, 0, 0);
		e.setAlpha(0.5f);
		assertEquals(1.0f, e.m.color_diffuse[0], 0);
		assertEquals(0.0f, e.m.color_diffuse[1], 0);
		assertEquals(0.5f, e.m.color_diffuse[3], 0);
		e.setColor(0, 1, 0);
		assertEquals(1.0f, e.m.color_diffuse[1], 0);
		assertEquals(0.5f, e.m.color_diffuse[3], 0);
	}

	@Test
	public void centredTextIsCentredAtEveryLength() {
		UIElement e = new UIElement(null, font, 640, 100, 32, 0.8f, 6, UIElement.ALIGN_CENTRE);
		// The string is set short and then long to check that centring is worked out again on each
		// change: hx + width / 2 stays at 640.
		e.setString("AB", 0);
		e.setString("ABCDEF", 0);
		assertEquals(640.0f, e.hx + e.width * 0.5f, 1e-3f);
		e.setTouchable(1, 0);
		assertTrue(UIElement.getTouches(640 - e.width * 0.45f, 100));
	}

	@Test
	public void shakeAndJumpRunTheirCourse() {
		UIElement e = text(1, UIElement.ALIGN_LEFT);
		// Shaking lasts past 5 frames and ends by 10; jumping lasts past 4 frames and ends by 8.
		e.shake();
		UIElement.updateAll(5);
		assertEquals(1, e.shaking);
		UIElement.updateAll(5);
		assertEquals(0, e.shaking);
		e.jump();
		UIElement.updateAll(4);
		assertEquals(1, e.jumping);
		// Screen y is Host.H minus the element's y, so the lifted element sits at H - (hy - jump).
		assertEquals(Host.H - (e.hy - e.jump), e.m.y, 1e-3f);
		UIElement.updateAll(4);
		assertEquals(0, e.jumping);
	}

	@Test
	public void aScrollAreaMovesItsElementsWithinItsLimits() {
		UIElement e = text(3, UIElement.ALIGN_LEFT);
		UIElement still = text(3, UIElement.ALIGN_LEFT);
		// A drag at x 400 is inside the area and one at x 600 is outside; only elements made
		// scrollable move, and the offset is clamped at -200 however far the drag goes.
		UIElement.setScrollArea(1, 0, 500, 0, 300, -200, 0);
		e.setScrollable();
		float top = e.hy;
		assertTrue(UIElement.dragScrollArea(400, 100, -50));
		assertEquals(top - 50, e.hy, 0);
		assertEquals(top, still.hy, 0);
		assertFalse(UIElement.dragScrollArea(600, 100, -50));
		UIElement.dragScrollArea(100, 100, -500);
		assertEquals(-200.0f, UIElement.scrollAreaOffset, 0);
		// Per-element limits clamp the offset of -200 to -80, and updateYScroll(30) then gives
		// -50.
		e.setScrollLimits(-80, 0);
		e.setYScroll(-200);
		assertEquals(top - 80, e.hy, 0);
		e.updateYScroll(30);
		assertEquals(top - 50, e.hy, 0);
		UIElement.unsetScrollArea();
		assertFalse(UIElement.dragScrollArea(100, 100, -10));
	}

	@Test
	public void touchesHitPaddedBoxesOfOnStillTouchableElements() {
		UIElement e = text(5, UIElement.ALIGN_LEFT);
		// A padding of 10 lets a touch at x 95, left of x 100, hit the element, while x 80 misses
		// and resets lastTouchingID to -1.
		e.setTouchable(7, 10);
		assertTrue(UIElement.getTouches(95, 100));
		assertEquals(7, UIElement.touchingID);
		assertFalse(UIElement.getTouches(80, 100));
		assertEquals(-1, UIElement.lastTouchingID);
		UIElement c = text(3, UIElement.ALIGN_CENTRE);
		c.setTouchable(8, 0);
		e.setUntouchable();
		assertTrue(UIElement.getTouches(100, 100));
		assertEquals(8, UIElement.touchingID);
		c.setOn(0, 0);
		// An element that is switched off no longer takes touches; getByTouchID with false still
		// finds it, but with true it gives null.
		assertFalse(UIElement.getTouches(100, 100));
		assertSame(c, UIElement.getByTouchID(8, false));
		assertNull(UIElement.getByTouchID(8, true));
		e.setGroup(3);
		c.setGroup(3);
		// Group calls switch every element in group 3 together.
		UIElement.setGroupOn(3, 0, 1);
		assertEquals(0, e.visible);
		UIElement.setGroupOn(3, 1, 1);
		assertEquals(1, c.visible);
		UIElement.remove(c);
		assertNull(UIElement.getByTouchID(8, false));
		UIElement.removeAll();
		assertTrue(Host.elements().isEmpty());
	}
}
