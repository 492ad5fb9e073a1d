package app.battle;

import app.catalog.MessageScreen;
import app.io.PacketBuffer;
import app.screen.PartyScreen;
import app.screen.SkillListScreen;
import app.screen2.MainMenuScreen;
import app.shop.InventoryScreen;
import core.ColoredText;
import core.GameScreen;
import core.Hero;
import core.MainCanvas;
import core.MapView;
import core.Slot;
import core.StageHeader;
import map.MapCommands;

import javax.microedition.lcdui.Graphics;

/**
 * Battle view and input. units holds six slots: 0-2 form one side, 3-5 the other, and playerSlot
 * is the player's own slot, whose half is the player's side. menuState is 0 idle, 1 main menu, 2
 * skill list, 3 items, 4 party list, 5 and 6 target selection.
 */
public final class BattleScreen extends GameScreen {
	private static final BattleScreen INSTANCE = new BattleScreen();
	private static int menuState = 0;
	private static String[] menuLabels = { "Атака", "Навыки", "Предметы", "Для pet", "Защита", "Побег" };
	private static int turnTimer = 100;
	private static CombatantSprite[] units = new CombatantSprite[6];
	private static char[][] titleLines = new char[3][];
	private static int firstHalfX;
	private static int firstHalfY;
	private static int secondHalfX;
	private static int secondHalfY;
	private static Hero activePet;
	private static int playerSlot;
	private static int pendingValue;
	private static int pendingAction;
	private static int cursor;
	private static boolean needsReload = true;

	public static void loadBattle(PacketBuffer buffer) {
		BattleStateMachine.reset();
		reset();
		playerSlot = buffer.readByte();
		byte count = buffer.readByte();
		for (int i = 0; i < count; i++) {
			CombatantSprite unit = new CombatantSprite(buffer);
			// A unit whose slot falls outside 0-5 is still read from the buffer but dropped.
			int slot = unit.getSlot();
			if (slot >= 0 && slot < units.length) {
				units[slot] = unit;
			}
		}
		// activePet stays null when the player's slot is empty, which keeps the menu closed below.
		if (playerSlot >= 0 && playerSlot < units.length && units[playerSlot] != null) {
			activePet = PartyScreen.getMember(units[playerSlot].getRosterIndex());
		}
		// With the player in slots 0-2, that half is drawn at the right edge with facing 1 and the
		// other half at x 40. Otherwise placement and facing swap.
		if (playerSlot < 3) {
			firstHalfX = screenWidth - 40;
			secondHalfX = 40;
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null) {
					if (i < 3) {
						units[i].setFacing(1);
						// The highest occupied slot sets the column start so the column stays
						// centred on y 157. With slots 0 and 1 filled, firstHalfY is 131 and the
						// sprites draw at 131 and 183.
						firstHalfY = 157 - i * 26;
					} else {
						units[i].setFacing(0);
						secondHalfY = 157 - (i - 3) * 26;
					}
				}
			}
		} else {
			secondHalfX = screenWidth - 40;
			firstHalfX = 40;
			for (int i = 0; i < units.length; i++) {
				if (units[i] != null) {
					if (i < 3) {
						units[i].setFacing(0);
						firstHalfY = 157 - i * 26;
					} else {
						units[i].setFacing(1);
						secondHalfY = 157 - (i - 3) * 26;
					}
				}
			}
		}
		turnTimer = 100;
		if (!MainMenuScreen.isActive() && activePet != null) {
			menuState = 1;
			INSTANCE.activate();
		} else {
			menuState = 0;
			INSTANCE.activate();
		}
		// Cleared last, because update() returns to the world screen while this flag is set.
		needsReload = false;
	}

	public static CombatantSprite getUnit(int index) {
		return units[index];
	}

	public static void setUnit(CombatantSprite unit) {
		if (unit != null) {
			int slot = unit.getSlot();
			if (slot >= 0 && slot < units.length) {
				units[slot] = unit;
			}
		}
	}

	public static void clearUnit(int index) {
		units[index] = null;
	}

	public static void setActivePet(Hero hero) {
		if (hero != null) {
			activePet = hero;
		}
	}

	public static Hero getActivePet() {
		return activePet;
	}

	public static int getPlayerSlot() {
		return playerSlot;
	}

	public static void setTitleLines(char[] first, char[] second, char[] third) {
		titleLines[0] = first;
		titleLines[1] = second;
		titleLines[2] = third;
	}

	public static void markReload() {
		needsReload = true;
	}

	public static boolean isReloadNeeded() {
		return needsReload;
	}

	private static void reset() {
		BattleStateMachine.reset();
		for (int i = 0; i < units.length; i++) {
			units[i] = null;
		}
		for (int i = 0; i < titleLines.length; i++) {
			titleLines[i] = null;
		}
		activePet = null;
	}

	@Override
	public final void update() {
		// Tasks advance before drawing so their changes show in this frame.
		BattleStateMachine.poll();
		MapView.drawTiles();
		for (int i = 0; i < units.length; i++) {
			if (units[i] != null) {
				boolean selected = false;
				if (i == cursor && (menuState == 5 || menuState == 6)) {
					selected = true;
				}
				if (i < 3) {
					units[i].draw(firstHalfX, firstHalfY + i * 52, selected);
				} else {
					units[i].draw(secondHalfX, secondHalfY + (i - 3) * 52, selected);
				}
			}
		}
		drawPanelBlue(0, 210, 240, 70);
		drawPanelWhite(3, 213, 234, 64);
		drawPanelBlue(210, 250, 30, 30);
		drawPanelDark(213, 253, 24, 24);
		drawNumberAligned(226, 258, digitStrip, turnTimer, Graphics.TOP | Graphics.HCENTER);
		if (titleLines[0] != null) {
			// The first and third lines split the 60-pixel text area into thirds. With a 16-pixel
			// font they land at y 224 and 249. The second line continues the first row after its
			// text.
			drawShadowedChars(titleLines[0], 10, 215 + (60 - (getFontHeight() << 1)) / 3, Graphics.TOP | Graphics.LEFT, 16750848, 0);
			if (titleLines[1] != null) {
				drawShadowedChars(titleLines[1], 10 + getFont().charsWidth(titleLines[0], 0, titleLines[0].length), 220 + (25 - getFontHeight()) / 2, Graphics.TOP | Graphics.LEFT, 16750848, 0);
			}
			if (titleLines[2] != null) {
				drawShadowedChars(titleLines[2], 10, 215 + getFontHeight() + ((60 - (getFontHeight() << 1)) / 3 << 1), Graphics.TOP | Graphics.LEFT, 16750848, 0);
			}
		}
		// The turn timer counts down only while a menu is open, and only in blink phase 0. At zero
		// the menu closes without sending anything. While idle it shows 0.
		if (menuState != 0) {
			if (turnTimer > 0) {
				if (MainCanvas.getBlinkPhase() == 0) {
					--turnTimer;
				}
			} else {
				menuState = 0;
			}
		} else {
			turnTimer = 0;
		}
		if (menuState == 5 || menuState == 6) {
			INSTANCE.drawFooter("", "Выбор", "Отмена");
		}
		if (menuState == 1 && !MainMenuScreen.isActive()) {
			int left = (screenWidth - 90) / 2;
			int top = (screenHeight - 200) / 2;
			drawPanelBlue(left, top, 90, 200);
			drawPanelDark(left + 3, top + 3, 84, 194);
			top += 5;
			for (int i = 0; i < menuLabels.length; i++) {
				if (i == cursor) {
					drawBarAlt(left + 5, top, 80);
					drawShadowedText(menuLabels[i], left + 45, top + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);
				} else {
					drawBar(left + 5, top, 80);
					drawShadowedText(menuLabels[i], left + 45, top + 15 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16777215);
				}
				top += 32;
			}
			INSTANCE.drawFooter("", "Выбор", "");
		} else if (menuState == 2) {
			drawPanelBlue(10, 36, 220, 160);
			SkillListScreen.drawSkillList(16, 44, activePet);
			INSTANCE.drawFooter("", "Выбор", "Отмена");
		} else if (menuState == 3) {
			drawPanelBlue(37, 43, 166, 166);
			InventoryScreen.drawSelectionPanel(42, 48);
			INSTANCE.drawFooter("", "Выбор", "Отмена");
		} else if (menuState == 4) {
			drawPanelBlue(7, 15, 226, 270);
			PartyScreen.drawList(12, 20);
			INSTANCE.drawFooter("", "Выбор", "Отмена");
		}
		// Reset runs after drawing, so this frame still renders the units.
		if (needsReload) {
			reset();
			app.menu.GameScreen.reloadMap();
		}
	}

	/**
	 * Runs only from idle. An activePet with getHp() above 0 gets the main menu. Otherwise the
	 * party list opens if findAlive() returns someone, and the screen stays idle if not.
	 */
	public static void openBattleMenu() {
		if (menuState == 0) {
			if (activePet != null && activePet.getHp() > 0) {
				menuState = 1;
			} else if (PartyScreen.findAlive() != null) {
				menuState = 4;
			}
			turnTimer = 100;
			cursor = 0;
		}
	}

	public static void setIdle() {
		menuState = 0;
	}

	@Override
	public final void onUpKey() {
		if (getState() == 1) {
			return;
		}
		if (menuState == 1) {
			if (cursor > 0) {
				--cursor;
			}
		} else if (menuState == 2) {
			SkillListScreen.movePrev();
		} else if (menuState == 3) {
			InventoryScreen.moveCursorUp();
		} else if (menuState == 4) {
			PartyScreen.moveUp();
		} else if (menuState == 5) {
			// Mode 5 moves only through the half opposite playerSlot, and mode 6 only through the
			// player's own half. Empty slots are skipped, and the cursor stays put when nothing is
			// left.
			if (playerSlot < 3) {
				for (int i = cursor - 1; i >= 3; i--) {
					if (units[i] != null) {
						cursor = i;
						return;
					}
				}
			} else {
				for (int i = cursor - 1; i >= 0; i--) {
					if (units[i] != null) {
						cursor = i;
						return;
					}
				}
			}
		} else if (menuState == 6) {
			if (playerSlot < 3) {
				for (int i = cursor - 1; i >= 0; i--) {
					if (units[i] != null) {
						cursor = i;
						return;
					}
				}
			} else {
				for (int i = cursor - 1; i >= 3; i--) {
					if (units[i] != null) {
						cursor = i;
						return;
					}
				}
			}
		}
	}

	@Override
	public final void onDownKey() {
		if (getState() == 2) {
			return;
		}
		if (menuState == 1) {
			// There are six menu labels, so the cursor stops at 5.
			if (cursor < 5) {
				++cursor;
			}
		} else if (menuState == 2) {
			SkillListScreen.moveNext();
		} else if (menuState == 3) {
			InventoryScreen.moveCursorDown();
		} else if (menuState == 4) {
			PartyScreen.moveDown();
		} else if (menuState == 5) {
			if (playerSlot < 3) {
				for (int i = cursor + 1; i < 6; i++) {
					if (units[i] != null) {
						cursor = i;
						return;
					}
				}
			} else {
				for (int i = cursor + 1; i < 3; i++) {
					if (units[i] != null) {
						cursor = i;
						return;
					}
				}
			}
		} else if (menuState == 6) {
			if (playerSlot < 3) {
				for (int i = cursor + 1; i < 3; i++) {
					if (units[i] != null) {
						cursor = i;
						return;
					}
				}
			} else {
				for (int i = cursor + 1; i < 6; i++) {
					if (units[i] != null) {
						cursor = i;
						return;
					}
				}
			}
		}
	}

	@Override
	public final void onLeftKey() {
		if (getState() == 3) {
			return;
		}
		if (menuState == 3) {
			InventoryScreen.moveCursorLeft();
		}
	}

	@Override
	public final void onRightKey() {
		if (getState() == 4) {
			return;
		}
		if (menuState == 3) {
			InventoryScreen.moveCursorRight();
		}
	}

	@Override
	public final void onActionA() {
		// Both action keys confirm.
		onActionB();
	}

	@Override
	public final void onActionB() {
		PacketBuffer buffer;
		if (menuState == 1) {
			// Attack asks for a target. Guard calls sendGuard and flee sends command 6 with
			// no payload; both return to idle.
			switch (cursor) {
				case 0:
					pendingAction = 0;
					beginOpponentSelect();
					break;
				case 1:
					menuState = 2;
					break;
				case 2:
					menuState = 3;
					break;
				case 3:
					menuState = 4;
					break;
				case 4:
					MapCommands.sendGuard();
					menuState = 0;
					break;
				case 5:
					MapCommands.beginPacket((byte) 6, 6);
					MapCommands.endPacket();
					menuState = 0;
			}
		} else if (menuState == 2) {
			StageHeader skill;
			// A skill is usable only when its mpCost is below the active pet's getMp(). targetMode picks
			// the target mode, and 2 sends at once for playerSlot. beginOpponentSelect may already
			// have dropped to idle when no target exists, so pendingAction set after it then has
			// no effect.
			if ((skill = SkillListScreen.currentSkill()) != null && skill.mpCost < activePet.getMp()) {
				if (skill.targetMode == 0) {
					beginOpponentSelect();
					pendingAction = 1;
					pendingValue = skill.slot;
				} else if (skill.targetMode == 1) {
					beginOwnSideSelect();
					pendingAction = 1;
					pendingValue = skill.slot;
				} else if (skill.targetMode == 2) {
					MapCommands.sendSkill(playerSlot, skill.slot);
					menuState = 0;
				}
			}
		} else if (menuState == 3) {
			Slot slot;
			if ((slot = InventoryScreen.getSelectedItem()) != null) {
				// Only types 0 and 3 can be used in battle; other items are ignored.
				if (slot.getType() == 0) {
					pendingValue = slot.getPosition();
					pendingAction = 2;
					beginOwnSideSelect();
				} else if (slot.getType() == 3) {
					pendingValue = slot.getPosition();
					pendingAction = 3;
					beginOpponentSelect();
				}
			}
		} else if (menuState == 4) {
			Hero pet;
			// The member already in battle cannot be swapped in. A member with getHp() at
			// or below 0 is refused.
			if ((pet = PartyScreen.getCurrent()) != activePet) {
				if (pet != null) {
					if (pet.getHp() > 0) {
						buffer = MapCommands.beginPacket((byte) 6, 3);
						buffer.writeByte((byte) pet.getTier());
						MapCommands.endPacket();
						menuState = 0;
					} else {
						MessageScreen.enqueue(new ColoredText(16777215, "Pets can no longer fight"));
					}
				}
			} else {
				MessageScreen.enqueue(new ColoredText(16777215, "Pets have been in battle"));
			}
		} else if ((menuState == 5 || menuState == 6) && units[cursor] != null) {
			if (pendingAction == 0) {
				buffer = MapCommands.beginPacket((byte) 6, 0);
				buffer.writeByte((byte) cursor);
				MapCommands.endPacket();
			} else if (pendingAction == 1) {
				MapCommands.sendSkill(cursor, pendingValue);
			} else if (pendingAction == 2) {
				buffer = MapCommands.beginPacket((byte) 6, 2);
				buffer.writeByte((byte) cursor);
				buffer.writeByte((byte) pendingValue);
				MapCommands.endPacket();
			} else if (pendingAction == 3) {
				buffer = MapCommands.beginPacket((byte) 6, 4);
				buffer.writeByte((byte) cursor);
				buffer.writeByte((byte) pendingValue);
				MapCommands.endPacket();
			}
			menuState = 0;
		}
	}

	@Override
	public final void onActionC() {
		// Cancel returns to the main menu from any open state. The exception is the party list
		// when the active pet is missing or has no health left, so a swap cannot be skipped.
		if (menuState != 0 && (menuState != 4 || activePet != null && activePet.getHp() > 0)) {
			menuState = 1;
		}
	}

	/**
	 * Mode 5 starts on the first occupied slot in the half opposite playerSlot. If there is none,
	 * it acts like the guard command and goes idle.
	 */
	private static void beginOpponentSelect() {
		menuState = 5;
		if (playerSlot < 3) {
			for (int i = 3; i < 6; i++) {
				if (units[i] != null) {
					cursor = i;
					return;
				}
			}
		} else {
			for (int i = 0; i < 3; i++) {
				if (units[i] != null) {
					cursor = i;
					return;
				}
			}
		}
		MapCommands.sendGuard();
		menuState = 0;
	}

	/**
	 * Mode 6 starts on the first occupied slot of the player's half. If there is none, cursor
	 * keeps its old value, and onActionB checks the slot before sending.
	 */
	private static void beginOwnSideSelect() {
		menuState = 6;
		if (playerSlot < 3) {
			for (int i = 0; i < 3; i++) {
				if (units[i] != null) {
					cursor = i;
					return;
				}
			}
		} else {
			for (int i = 3; i < 6; i++) {
				if (units[i] != null) {
					cursor = i;
					return;
				}
			}
		}
	}

	@Override
	public final void onPointerPressed(int x, int y) {
		int index;
		if (menuState == 1) {
			// Menu rows are 32 pixels tall from y 65, which is where update() draws them on a
			// 320-pixel-high screen. x is not checked. For example, y 130 gives row 2.
			if (y - 65 >= 0 && (index = (y - 65) / 32) >= 0 && index < 6) {
				cursor = index;
			}
		} else if (menuState == 2) {
			if ((index = SkillListScreen.indexAt(10, 44, x, y)) >= 0 && index < 4) {
				SkillListScreen.setSelected(index);
			}
		} else if (menuState == 3) {
			if ((index = InventoryScreen.findSlotAt(42, 48, x, y)) >= 0 && index < 20) {
				InventoryScreen.setSelected(index);
			}
		} else if (menuState == 4 && (index = PartyScreen.slotAt(20, y)) >= 0 && index < 4) {
			PartyScreen.setSelected(index);
		}
		handleTouchPress(x, y);
	}

	@Override
	public final void onPointerReleased(int x, int y) {
		int index;
		if (menuState == 1) {
			if (y - 65 >= 0 && (index = (y - 65) / 32) >= 0 && index < 6) {
				// Release on any valid row calls setState(6). The action then uses whatever the
				// cursor holds from the press.
				GameScreen.setState(6);
			}
		} else if (menuState == 2) {
			if ((index = SkillListScreen.indexAt(10, 44, x, y)) >= 0 && index < 4) {
				GameScreen.setState(6);
			}
		} else if (menuState == 3) {
			if ((index = InventoryScreen.findSlotAt(42, 48, x, y)) >= 0 && index < 20) {
				GameScreen.setState(6);
			}
		} else if (menuState == 4) {
			if ((index = PartyScreen.slotAt(20, y)) >= 0 && index < 4) {
				GameScreen.setState(6);
			}
		} else if (menuState == 5) {
			index = -1;
			// Targets use 52-pixel rows starting 52 pixels above the column's y, within 30 pixels
			// of its x. The first tap moves the cursor, and a second tap on the same occupied slot
			// calls setState(6).
			// The targets are the half opposite playerSlot: slots 3-5 at secondHalfY, or 0-2 at
			// firstHalfY.
			int top = playerSlot < 3 ? secondHalfY : firstHalfY;
			if (y - (top - 52) >= 0) {
				index = (y - (top - 52)) / 52;
			}
			if (playerSlot < 3) {
				if (x >= secondHalfX - 30 && x <= secondHalfX + 30) {
					if (index >= 0 && index < 3) {
						index += 3;
						if (units[index] != null) {
							if (cursor == index) {
								GameScreen.setState(6);
							} else {
								cursor = index;
							}
						}
					}
				}
			} else if (x >= firstHalfX - 30 && x <= firstHalfX + 30 && index >= 0 && index < 3 && units[index] != null) {
				if (cursor == index) {
					GameScreen.setState(6);
				} else {
					cursor = index;
				}
			}
		} else if (menuState == 6) {
			index = -1;
			int top = playerSlot < 3 ? firstHalfY : secondHalfY;
			if (y - (top - 52) >= 0) {
				index = (y - (top - 52)) / 52;
			}
			if (playerSlot < 3) {
				if (x >= firstHalfX - 30 && x <= firstHalfX + 30 && index >= 0 && index < 3 && units[index] != null) {
					if (cursor == index) {
						GameScreen.setState(6);
					} else {
						cursor = index;
					}
				}
			} else if (x >= secondHalfX - 30 && x <= secondHalfX + 30) {
				if (index >= 0 && index < 3) {
					index += 3;
					if (units[index] != null) {
						if (cursor == index) {
							GameScreen.setState(6);
						} else {
							cursor = index;
						}
					}
				}
			}
		}
		handleTouchRelease(x, y);
	}
}
