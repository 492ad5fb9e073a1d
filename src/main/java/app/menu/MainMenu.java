/*
 * Shows a vertical column of nine icon entries on the left edge and turns the highlighted entry
 * into either a direct screen launch or a ChoiceScreen submenu. Picks from a submenu come back
 * through onChoice. Key and pointer handlers move the static selectedIndex. update reads it to
 * place the highlight, and onActionB reads it to choose the action. The static menuMode records
 * which list is open, so onChoice can interpret a bare index. Nested lists (modes 4, 5 and 6)
 * overwrite menuMode before they are shown, and every list receives the shared singleton, or this,
 * as its receiver.
 */
package app.menu;

import app.catalog.ChoiceScreen;
import app.catalog.CraftGuide;
import app.catalog.SettingsScreen;
import app.catalog.TextListScreen;
import app.catalog.WaitScreen;
import app.screen.PartyScreen;
import app.screen2.BusStopScreen;
import app.screen2.CharacterScreen;
import app.screen2.ClanScreen;
import app.screen2.FightTrainingScreen;
import app.screen2.NearbyPlayersMenu;
import app.screen2.PasswordScreen;
import app.screen2.TaskScreen;
import app.shop.InventoryScreen;
import app.ui.FriendList;
import account.AccountCommands;
import battle.BattleCommands;
import shop.ShopCommands;
import trade.TradeCommands;

import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.MainCanvas;
import core.MapView;

import javax.microedition.lcdui.Graphics;

/**
 * 主菜单类
 * 实现游戏的主要菜单界面，提供角色、聊天、商城、设置等功能入口
 */
public final class MainMenu extends GameScreen implements Drawable {

    /** 子菜单标题数组 */
    private static ColoredText[] submenuTitles = {new ColoredText(16750848, "\u0420\u043e\u043b\u0438"),
            new ColoredText(16750848, "\u0427\u0430\u0442"), new ColoredText(16750848, "Mall"),
            new ColoredText(16750848, "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438"),
            new ColoredText(16750848, "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442")};

    /** 菜单顶部Y坐标 */
    private static int menuTop = 39;

    /** 单例实例 */
    private static MainMenu instance = new MainMenu();

    /** 当前选中的菜单项索引 */
    private static int selectedIndex = 0;

    /** 当前菜单模式 */
    private static int menuMode = 0;

    /**
     * 重新加载主菜单
     * 进入并布局主菜单实例
     */
    public static void reload() {
        // Calls rememberCurrent and then activate on the shared instance, the same order
        // PagedListScreen.onActivate uses when no battle screen is current. selectedIndex and
        // menuMode are not reset, so the menu reopens on the entry chosen last time.
        instance.rememberCurrent();
        instance.activate();
    }

    /**
     * 绘制主菜单 根据当前选中项绘制菜单背景和内容
     */
    public final void update() {
        // 通知父屏幕更新
        notifyParent();

        // 绘制菜单背景
        drawPanelBlue(0, menuTop, 37, 10 * 24 + 5);
        // The white panel sits 3 pixels inside the 37-wide blue column. The orange highlight steps
        // 26 pixels per entry, the same step as the icons, so it lies behind the selected icon:
        // entry 3 is placed at y = 39 + 5 + 78 = 122.
        drawPanelWhite(3, menuTop + 3, 30, 10 * 24 - 2);

        // 绘制选中项高亮
        drawPanelOrange(6, menuTop + 5 + selectedIndex * 26, 26, 26);

        // 绘制菜单项
        int textY = menuTop + 6;
        // Draws one icon per iconGrid element, 26 pixels apart, starting at menuTop + 6. The key
        // and pointer code separately hard-code nine entries, indices 0 to 8.
        for (int i = 0; i < iconGrid.length; i++) {
            if (i == selectedIndex) {
                // While the canvas blink flag is on, the selected icon is drawn one pixel lower,
                // so it bobs as the flag toggles; unselected icons stay put.
                if (MainCanvas.isBlinkOn()) {
                    // 选中项闪烁效果
                    drawImage(iconGrid[i], 7, textY + 1, Graphics.TOP | Graphics.LEFT);
                } else {
                    drawImage(iconGrid[i], 7, textY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                drawImage(iconGrid[i], 7, textY, Graphics.TOP | Graphics.LEFT);
            }
            textY += 26;
        }
    }

    /**
     * 处理向上按键导航
     */
    public final void onUpKey() {
        // 状态为1时忽略按键
        if (getState() == 1) {
            return;
        }
        // Up is ignored only in state 1 and down only in state 2. From entry 0, up wraps to entry
        // 8, the last of the nine; onDownKey wraps the other way, from 8 to 0.
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = 8;
        }
    }

    /**
     * 处理向下按键导航
     */
    public final void onDownKey() {
        // 状态为2时忽略按键
        if (getState() == 2) {
            return;
        }
        selectedIndex++;
        if (selectedIndex > 8) {
            selectedIndex = 0;
        }
    }

    /**
     * 处理A按键（确认） 与B按键功能相同
     */
    public final void onActionA() {
        // A and B both run the onActionB dispatch, so either key confirms the highlighted entry.
        onActionB();
    }

    /**
     * 处理C按键（返回） 恢复父屏幕，关闭主菜单
     */
    public final void onActionC() {
        // C leaves through restoreParent. selectedIndex and menuMode keep their values for the
        // next reload.
        restoreParent();
    }

    /**
     * 处理B按键（确认） 根据选中项显示相应的子菜单
     */
    public final void onActionB() {
        // 根据当前选中项显示相应的子菜单
        switch (selectedIndex) {
            // Entries that open a submenu set menuMode first, so onChoice knows which list an
            // index belongs to. Entries 1, 2, 4, 5 and 6 open a screen directly and leave menuMode
            // unchanged.
            case 0:
                // 角色信息子菜单
                menuMode = 0;
                // The mode-0 list has six entries. onChoice handles indices 0 to 4 and has no
                // branch for index 5, the last.
                ChoiceScreen.show(submenuTitles[0], new String[] { "\u0420\u043e\u043b\u0438",
                        "\u0418\u0433\u0440\u043e\u043a\u0438 \u0432 \u043c\u0430\u0448\u0438\u043d\u0435",
                        "\u041a\u0430\u0440\u0442\u0430",
                        "\u0410\u0441\u0441\u043e\u0446\u0438\u0430\u0446\u0438\u044f",
                        "\u0411\u0435\u0437\u043e\u043f. \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430",
                        "\u041e\u0442\u043c\u0435\u043d\u0430" }, instance);
                break;
            case 1:
                // 背包屏幕
                InventoryScreen.reset();
                break;
            case 2:
                // 队伍屏幕
                PartyScreen.reset();
                break;
            case 3:
                // 社交子菜单
                menuMode = 1;
                // The mode-1 list has seven entries: index 0 refreshes the friend list, indices 1
                // to 5 reset one chat channel each, and index 6, the last, has no branch.
                ChoiceScreen.show(submenuTitles[1], new String[] { "\u0414\u0440\u0443\u0437\u044c\u044f",
                        "\u0412 \u043d\u0430\u0441\u0442\u043e\u044f\u0449. \u0432\u0440\u0435\u043c\u044f",
                        "\u041c\u0438\u0440", "\u0410\u0441\u0441\u043e\u0446\u0438\u0430\u0446\u0438\u044f",
                        "\u0427\u0430\u0442", "GM", "\u041e\u0442\u043c\u0435\u043d\u0430" }, instance);
                break;
            case 4:
                // 公交车站屏幕
                BusStopScreen.start();
                break;
            case 5:
                // 部落屏幕
                ClanScreen.open();
                break;
            case 6:
                // 任务屏幕
                TaskScreen.reset();
                break;
            case 7:
                // 商城子菜单
                menuMode = 2;
                // In the mode-2 list, index 0 opens the nested mode-4 list, indices 1 to 3 request
                // records, and index 4 has no branch.
                ChoiceScreen.show(submenuTitles[2], new String[] { "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442",
                        "\u0421\u043f\u0435\u0446. \u0432\u0435\u0449\u0438",
                        "\u0420\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u043d\u044b\u0439 Gem", "High jewelry",
                        "\u041e\u0442\u043c\u0435\u043d\u0430" }, instance);
                break;
            case 8:
                // 系统设置子菜单
                menuMode = 3;
                // Mode 3 is the only list where every entry, 0 to 4, has a branch in onChoice;
                // index 4 calls AccountCommands.logout.
                ChoiceScreen.show(submenuTitles[3], new String[] { "\u0412\u0435\u0440\u043d\u0443\u0442\u044c \u043a \u0438\u0433\u0440\u0435",
                        "\u041f\u043e\u043c\u043e\u0449\u044c \u0438\u0433\u0440\u044b",
                        "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "Game hang",
                        "\u0412\u044b\u0445\u043e\u0434" }, instance);
                break;
            default:
                break;
        }
    }

    /**
     * 设置子菜单选项 根据当前菜单模式和选中项索引执行相应的操作
     *
     * @param index 选中的子菜单项索引
     */
    public final void onChoice(int index) {
        // The mode-0 block runs first, and the if-else chain below then tests the current
        // menuMode. When index 4 sets menuMode to 5, the chain sees mode 5 with index 4, which
        // matches no mode-5 branch, so only the new list opens.
        if (menuMode == 0) {
            // 角色信息相关选项
            if (index == 0) {
                CharacterScreen.reset();
            } else {
                if (index == 1) {
                    NearbyPlayersMenu.loadNearbyPlayers();
                } else {
                    if (index == 2) {
                        // The map screen is built from the avatar and the current map's tileset
                        // id, tile layer, collision layer and object grid, all read at the moment
                        // of the choice.
                        MapScreen.setup(CharacterScreen.getAvatar(), MapView.getTilesetId(), MapView.getTileLayer(),
                                MapView.getCollisionLayer(), MapView.getObjectGrid());
                    } else {
                        // Each server request below opens the wait screen first and then sends a
                        // packet framed by a beginPacket call and its matching endPacket. The
                        // record and account requests in later modes follow the same pattern.
                        if (index == 3) {
                            // 等待屏幕
                            WaitScreen.begin("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
                            // 交易命令
                            TradeCommands.beginPacket((byte) 7, 0);
                            TradeCommands.endPacket();
                        } else {
                            if (index == 4) {
                                // 安全锁定子菜单
                                menuMode = 5;
                                // This list shares its title, submenuTitles[4], with the mode-4 list.
                                // Only menuMode tells the two apart.
                                ChoiceScreen.show(submenuTitles[4], new String[] {
                                        "\u0411\u0435\u0437\u043e\u043f. \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430",
                                        "\u0417\u0430\u0431\u044b\u043b \u043f\u0430\u0440\u043e\u043b\u044c Suo",
                                        "\u041e\u0442\u043c\u0435\u043d\u0430" },
                                        instance);
                            }
                        }
                    }
                }
            }
        }
        // Modes 1 to 6 form one if-else chain, so at most one of them runs per call, even when a
        // branch changes menuMode.
        if (menuMode == 1) {
            // 社交相关选项
            if (index == 0) {
                FriendList.refresh();
            } else {
                if (index == 1) {
                    // Indices 1 to 5 each reset a different chat object held as a static field on
                    // CharacterScreen.
                    CharacterScreen.localChat.reset();
                } else {
                    if (index == 2) {
                        CharacterScreen.worldChat.reset();
                    } else {
                        if (index == 3) {
                            CharacterScreen.associationChat.reset();
                        } else {
                            if (index == 4) {
                                CharacterScreen.privateChat.reset();
                            } else {
                                if (index == 5) {
                                    CharacterScreen.gmChat.reset();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (menuMode == 2) {
                // 商城相关选项
                if (index == 0) {
                    // Mode 4 is set before the nested list appears, so its picks are read by the
                    // mode-4 branch and not by this mode-2 branch.
                    menuMode = 4;
                    ChoiceScreen.show(submenuTitles[4], new String[] { "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442",
                            "\u0420\u0435\u043a\u043e\u0440\u0434. \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442",
                            "\u0417\u0430\u043f\u0438\u0441\u044c \u043f\u043e\u0442\u0440\u0435\u0431\u043b\u0435\u043d\u0438\u044f",
                            "\u041e\u0442\u043c\u0435\u043d\u0430" }, instance);
                } else {
                    if (index == 1) {
                        // 等待屏幕
                        WaitScreen.begin("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
                        // Entries 1 to 3 call requestRecords with index + 4, giving 5, 6 and 7.
                        BattleCommands.requestRecords(5);
                    } else {
                        if (index == 2) {
                            // 等待屏幕
                            WaitScreen.begin("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
                            BattleCommands.requestRecords(6);
                        } else {
                            if (index == 3) {
                                // 等待屏幕
                                WaitScreen.begin("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
                                BattleCommands.requestRecords(7);
                            }
                        }
                    }
                }
            } else {
                if (menuMode == 3) {
                    // 系统设置相关选项
                    if (index != 0) {
                        if (index == 1) {
                            // Indices 1 to 3 each open one screen. Index 0 is handled in the else
                            // arm, which closes the menu instead.
                            CraftGuide.launch();
                        } else {
                            if (index == 2) {
                                SettingsScreen.revert();
                            } else {
                                if (index == 3) {
                                    FightTrainingScreen.resetScreen();
                                } else {
                                    if (index == 4) {
                                        AccountCommands.logout();
                                    }
                                }
                            }
                        }
                    } else {
                        // "Вернуть к игре": the menu closes onto the world screen.
                        restoreParent();
                    }
                } else {
                    // The three mode-4 requests share command byte 126 and differ only in the
                    // second argument: 6, 4 and 8 for indices 0, 1 and 2. Index 3, the last, has
                    // no branch.
                    if (menuMode == 4) {
                        // 结果相关选项
                        if (index == 0) {
                            // 等待屏幕
                            WaitScreen.begin("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
                            // 账户命令
                            AccountCommands.beginPacket((byte) 126, 6);
                            AccountCommands.endPacket();
                        } else {
                            if (index == 1) {
                                // 等待屏幕
                                WaitScreen.begin("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
                                AccountCommands.beginPacket((byte) 126, 4);
                                AccountCommands.endPacket();
                            } else {
                                if (index == 2) {
                                    // 等待屏幕
                                    WaitScreen.begin("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
                                    AccountCommands.beginPacket((byte) 126, 8);
                                    AccountCommands.endPacket();
                                }
                            }
                        }
                    } else {
                        if (menuMode == 5) {
                            // 安全锁定相关选项
                            if (index == 0) {
                                PasswordScreen.show();
                            } else {
                                if (index == 1) {
                                    // Set before TextListScreen.show, so an index that reaches
                                    // onChoice afterwards is read in the mode-6 branch.
                                    menuMode = 6;
                                    // The text list receives this instance, so its two entries
                                    // come back through onChoice as indices 0 and 1 while menuMode
                                    // is 6.
                                    TextListScreen.show(
                                            "If you forget the security lock can be forced to change your password, the password will be revised to 123456 after a week, during this period should remember password can be set up to re-modify the security lock.",
                                            new String[] { "Compulsory discharge", "\u041d\u0430\u0437\u0430\u0434" }, this);
                                }
                            }
                        } else {
                            // Only index 0 sends a packet. Index 1 leaves menuMode at 6 and does
                            // nothing else.
                            if (menuMode == 6) {
                                // 强制解锁选项
                                if (index == 0) {
                                    // 商店命令
                                    ShopCommands.beginPacket((byte) 2, 24);
                                    ShopCommands.endPacket();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理指针按下事件
     *
     * @param x X坐标
     * @param y Y坐标
     */
    public final void onPointerPressed(int x, int y) {
        // Maps a tap to an entry by subtracting the list top, menuTop + 4, and dividing by the
        // 26-pixel step. With menuTop 39, y = 100 gives 57 / 26 = entry 2.
        int i = y - (menuTop + 4);
        // The sign test comes before the division because integer division truncates toward zero:
        // a tap 10 pixels above the list would give -10 / 26 = 0 and select entry 0.
        if (i >= 0) {
            int index = i / 26;
            // Only taps inside the 0 to 34 column and on one of the nine rows move the selection.
            // A press does not run the entry's action.
            if (x >= 0 && x <= 34 && index < 9) {
                selectedIndex = index;
            }
        }
    }

    /**
     * 处理指针释放事件
     *
     * @param x X坐标
     * @param y Y坐标
     */
    public final void onPointerReleased(int x, int y) {
        // The right-hand region is tested first and sets state 7 no matter where the rows lie.
        if (x >= 120 && x <= 240 && y >= 0 && y <= 320) {
            // 点击右侧区域
            setState(7);
            return;
        }
        // 计算点击的菜单项
        int i = y - (menuTop + 4);
        if (i >= 0) {
            int index = i / 26;
            // A release on a row inside the column sets state 5, using the same row arithmetic as
            // onPointerPressed. Any other release below the list top sets state 7. A release above
            // the list top and outside the right region changes no state.
            if (x >= 0 && x <= 34 && index < 9) {
                // 点击菜单项
                setState(5);
                return;
            }
            // 点击其他区域
            setState(7);
        }
    }
}
