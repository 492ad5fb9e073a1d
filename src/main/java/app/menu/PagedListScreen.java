/*
 * Shows server-sent text pages and then an optional list of choices in a centred panel, and sends
 * the picked index for a map object through sendObjectChoice. A constructor reads an object id, a
 * byte count of pages and a byte count of items from a PacketBuffer. pageIndex walks through the
 * pages; once it equals pages.length, the list is showing. In that mode pageLength, cursor and
 * scrollOffset switch meaning from page lines to list rows. The key, pointer and update methods
 * all read these fields, so they must change together.
 */
package app.menu;

import app.battle.BattleScreen;
import app.catalog.WaitScreen;
import app.io.PacketBuffer;
import app.screen2.CharacterScreen;
import battle.BattleCommands;
import core.Avatar;
import core.ColoredText;
import core.GameScreen;
import core.LabelItem;
import core.MainCanvas;
import core.MapView;
import core.TextLayout;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 分页列表屏幕类
 * 显示分页的文本列表，支持上下翻页导航和指针触摸交互
 */
public final class PagedListScreen extends GameScreen {

    /** 每页显示项目数 */
    private static int pageSize = 5;

    /** 面板宽度 */
    private static int panelWidth = (screenWidth / 16) * 14;

    /** 面板高度 */
    private static int panelHeight = getFontHeight() * (pageSize + 1) + (4 * 6 + 5);

    /** 面板X坐标 */
    private static int panelX = (screenWidth - panelWidth) / 2;

    /** 面板Y坐标 */
    private static int panelY = (screenHeight - panelHeight) / 2;

    /** 分页文本布局数组 */
    private TextLayout[] pages;

    /** 列表项目数组 */
    private ColoredText[] items;

    /** 当前页长度 */
    private int pageLength;

    /** 当前页索引 */
    private int pageIndex;

    /** 目标对象 */
    private LabelItem target;

    /** 当前选中的项目索引 */
    private int cursor;

    /** 滚动偏移 */
    private int scrollOffset;

    /**
     * 从数据包缓冲区构造分页列表屏幕
     *
     * @param buffer 数据包缓冲区
     */
    public PagedListScreen(PacketBuffer buffer) {
        // 读取对象ID并获取对象
        target = MapView.getObject(buffer.readInt());

        // 读取分页数量并初始化分页数组
        byte pageCount = buffer.readByte();
        // Counts are read as signed bytes, so there are at most 127 pages or items, and a negative
        // count makes the array allocation throw NegativeArraySizeException. Each page is wrapped
        // to panelWidth - 18: a 240-wide screen gives panelWidth 15 * 14 = 210 and a wrap width of
        // 192.
        pages = new TextLayout[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pages[i] = new TextLayout(buffer.readMessage(), panelWidth - 18);
        }

        // 读取列表项目数量并初始化项目数组
        byte itemCount = buffer.readByte();
        items = new ColoredText[itemCount];
        for (int i = 0; i < itemCount; i++) {
            items[i] = buffer.readMessage();
        }

        // 确定当前页长度
        if (pages.length > 0) {
            // With pages, the screen starts on page 0 and pageLength is that page's line count.
            // With none, pageIndex 0 already equals pages.length, so the screen opens directly on
            // the list and pageLength is the item count.
            pageLength = pages[0].getLineCount();
        } else {
            pageLength = itemCount;
        }

        // 初始化光标和滚动
        cursor = 0;
        scrollOffset = 0;
    }

    /**
     * 从数据包缓冲区和对象构造分页列表屏幕
     *
     * @param buffer 数据包缓冲区
     * @param item   目标对象
     */
    public PagedListScreen(PacketBuffer buffer, LabelItem item) {
        // 忽略对象ID，使用传入的对象
        buffer.readInt();
        // The object id is still read so the buffer stays aligned with the counts that follow, but
        // the caller's item replaces the map lookup.
        target = item;

        // 读取分页数量并初始化分页数组
        byte pageCount = buffer.readByte();
        pages = new TextLayout[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pages[i] = new TextLayout(buffer.readMessage(), panelWidth - 18);
        }

        // 读取列表项目数量并初始化项目数组
        byte itemCount = buffer.readByte();
        items = new ColoredText[itemCount];
        for (int i = 0; i < itemCount; i++) {
            items[i] = buffer.readMessage();
        }

        // 确定当前页长度
        if (pages.length > 0) {
            pageLength = pages[0].getLineCount();
        } else {
            pageLength = itemCount;
        }

        // 初始化光标和滚动
        cursor = 0;
        scrollOffset = 0;
        pageIndex = 0;
    }

    /**
     * 屏幕激活时调用 处理父屏幕关系并重置状态
     */
    public final void onActivate() {
        // 获取当前屏幕
        GameScreen current = MainCanvas.getCurrentScreen();
        // Over a battle screen, this screen is spliced in instead of being activated: it takes the
        // battle screen's parent and then becomes that battle screen's parent.
        if (current instanceof BattleScreen) {
            // 如果是战斗屏幕，处理父屏幕关系
            setParent(current.getParent());
            current.setParent(this);
        } else {
            // 否则，正常进入并布局
            rememberCurrent();
            activate();
        }

        // 重置光标、滚动和页索引
        cursor = 0;
        scrollOffset = 0;
        pageIndex = 0;
    }

    /**
     * 处理向上按键导航
     */
    public final void onUpKey() {
        // 状态为1时忽略按键
        if (getState() == 1) {
            return;
        }
        if (cursor > 0) {
            // 在分页内移动光标
            if (pageIndex < pages.length) {
                cursor -= pageSize;
                if (cursor < 0) {
                    cursor = 0;
                }
            } else {
                cursor--;
            }
        } else {
            if (pageIndex > 0) {
                // 向上翻页
                pageIndex--;
                cursor = 0;
                pageLength = pages[pageIndex].getLineCount();
            }
        }
        // 确保滚动偏移不超过光标
        if (scrollOffset > cursor) {
            scrollOffset = cursor;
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
        // Trace on a 12-line page with pageSize 5: down moves cursor 0 to 5 and scrollOffset to 1.
        // The next press moves them to cursor 10 and scrollOffset 6, then to cursor 11 (clamped)
        // and scrollOffset 7. On the press after that, 7 + 5 >= 12, so the screen moves to the
        // next page or to the list.
        if (pages.length > 0 && pageIndex < pages.length) {
            // 分页模式下的导航
            if (scrollOffset + pageSize < pageLength) {
                cursor += pageSize;
                if (cursor > pageLength - 1) {
                    cursor = pageLength - 1;
                }
            } else {
                if (pageIndex < pages.length - 1) {
                    // 向下翻页
                    pageIndex++;
                    cursor = 0;
                    scrollOffset = 0;
                    pageLength = pages[pageIndex].getLineCount();
                } else {
                    // The list is entered only when it has items. On the last page with no items,
                    // down leaves pageIndex and cursor unchanged.
                    if (items.length > 0) {
                        // 切换到项目列表
                        pageIndex = pages.length;
                        cursor = 0;
                        scrollOffset = 0;
                        pageLength = items.length;
                    }
                }
            }
        } else {
            // In the list, down moves one row and stops at the last item, because pageLength
            // equals items.length in this mode.
            if (items.length > 0) {
                // 在项目列表中移动光标
                cursor++;
                if (cursor == pageLength) {
                    cursor = pageLength - 1;
                }
            }
        }
        // 自动滚动以保持光标可见
        if (cursor - scrollOffset >= pageSize - 1) {
            scrollOffset = cursor - pageSize + 1;
        }
    }

    /**
     * 获取目标对象
     *
     * @return LabelItem 目标对象
     */
    public final LabelItem getTarget() {
        return target;
    }

    /**
     * 处理A按键（确认） 处理项目选择并发送战斗技能命令
     */
    public final void onActionA() {
        // In the list, the last item only closes the screen. Any other item closes it and, when
        // there is a target, sends the target's object id with the cursor as the chosen index.
        if (pageIndex == pages.length && items.length > 0) {
            // 在项目列表中
            if (cursor >= items.length - 1) {
                // 选择最后一项，仅关闭
                restoreParent();
                return;
            }
            // 恢复父屏幕
            restoreParent();
            if (target != null) {
                // 显示等待屏幕
                WaitScreen.begin("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
                // 发送战斗技能命令
                BattleCommands.sendObjectChoice(target.getObjectId(), cursor);
                // 清除目标屏幕引用
                target.addChild(null);
            }
        } else {
            // At the end of the final text with no list, confirming closes the screen and sends
            // choice 0 for the target. Anywhere else, A only advances the way the down key does.
            if ((pages.length == 0 || pageIndex == pages.length - 1) && items.length == 0
                    && scrollOffset + pageSize >= pageLength) {
                // 已到内容末尾，直接确认
                restoreParent();
                if (target != null) {
                    // 发送战斗技能命令
                    BattleCommands.sendObjectChoice(target.getObjectId(), 0);
                    // 清除目标屏幕引用
                    target.addChild(null);
                }
            } else {
                // 向下导航
                onDownKey();
            }
        }
    }

    /**
     * 处理C按键（空操作）
     */
    public final void onActionC() {
    }

    /**
     * 处理B按键（取消） 与A按键功能相同
     */
    public final void onActionB() {
        // B confirms exactly as A does; C has no action on this screen.
        onActionA();
    }

    /**
     * 绘制分页列表界面 显示分页文本或列表项目
     */
    public final void update() {
        // 通知父屏幕更新
        notifyParent();

        // 绘制主面板
        drawPanelBlue(panelX, panelY, panelWidth, panelHeight);
        // 绘制内部面板
        drawPanelDark(panelX + 6, panelY + 8 + getFontHeight(), panelWidth - 12, panelHeight - getFontHeight() - 14);

        // 计算文本区域起始Y坐标
        int textY = panelY + getFontHeight() + 12;

        // 根据页索引绘制对象信息或角色信息
        if (pageIndex % 2 == 0) {
            // 偶数页：显示对象信息
            if (target != null && target.getIcon() != null) {
                // The header alternates with page parity: an even pageIndex shows the target's
                // icon and label, an odd one shows the player's avatar and name. The list's header
                // therefore depends on whether pages.length is even or odd.
                Image icon = target.getIcon();
                // The icon's bottom sits 6 pixels above
                // the text area.
                drawImage(icon, panelX + 6, textY - icon.getHeight() - 6, Graphics.TOP | Graphics.LEFT);
                drawLabel(target.getLabel(), panelX + 9 + icon.getWidth(), panelY + 6, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // 奇数页：显示角色信息
            if (CharacterScreen.getName() != null) {
                // The avatar is drawn from 46 pixels above the text area, and the name uses a
                // fixed 20-pixel offset where even pages use the icon width.
                Avatar.drawAnimated(CharacterScreen.getSpriteIndex(), panelX + 6 + 10, textY - 40 - 6, false);
                drawLabel(CharacterScreen.getName(), panelX + 9 + 20, panelY + 6, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (pageIndex < pages.length) {
            // 绘制分页文本
            if (scrollOffset < pages[pageIndex].getLineCount()) {
                // drawWrapped starts at line scrollOffset and stops at the panel's inner bottom,
                // panelY + panelHeight - 8. Nothing is drawn once the offset is past the page's
                // last line.
                pages[pageIndex].drawWrapped(panelX + 12, textY, scrollOffset, panelY + panelHeight - 8);
            }
        } else {
            // 绘制列表项目
            int i = scrollOffset;
            // At most pageSize rows are drawn, starting at scrollOffset and spaced fontHeight + 2
            // pixels apart. The pointer handlers use the same spacing.
            while (i < pageLength && i - scrollOffset < pageSize) {
                if (items.length > 0 && i < items.length) {
                    // The selected row gets an 8-pixel rounded bar, centred on the text line, and
                    // yellow text; all other rows are drawn in white.
                    if (i == cursor) {
                        // 绘制选中高亮
                        fillRoundedRect(panelX + 10, textY + (getFontHeight() - 8) / 2, panelWidth - 20, 8, 4, 4,
                                6724095);
                        // 绘制黄色文本
                        drawLabelColored(items[i], panelX + 20, textY, Graphics.TOP | Graphics.LEFT, 16776960);
                    } else {
                        // 绘制白色文本
                        drawLabelColored(items[i], panelX + 20, textY, Graphics.TOP | Graphics.LEFT, 16777215);
                    }
                }
                // 移动到下一行
                textY += getFontHeight() + 2;
                i++;
            }
        }

        // 绘制向上箭头（如果可以向下滚动）
        if (scrollOffset + pageSize < pageLength || (pageIndex < pages.length && items.length > 0)) {
            // The down arrow shows while more lines lie below, or while text pages are still
            // showing and a list follows. The up arrow shows when the view is scrolled or past
            // page 0.
            drawDownArrow(panelX + panelWidth - 12, panelY + panelHeight - 12);
        }

        // 绘制向下箭头（如果可以向上滚动）
        if (scrollOffset > 0 || pageIndex > 0) {
            drawUpArrow(panelX + panelWidth - 12, panelY + getFontHeight() + 4);
        }
    }

    /**
     * 处理指针按下事件
     *
     * @param x X坐标
     * @param y Y坐标
     */
    public final void onPointerPressed(int x, int y) {
        // 如果不在分页文本模式，处理指针选择项目
        if ((pages.length <= 0 || pageIndex >= pages.length) && items.length > 0) {
            // 计算点击的项目索引
            int i = y - panelY - getFontHeight() - 12;
            // The sign test comes before the division because a tap above the list would truncate
            // to row 0 and select the first visible item.
            if (i >= 0) {
                // With a 16-pixel font the row spacing is 18, so a tap 40 pixels below the first
                // row's top picks row 2, making the cursor scrollOffset + 2.
                i /= getFontHeight() + 2;
                // 检查点击是否在项目区域内
                if (x >= panelX && x <= panelX + panelWidth && i < pageSize && scrollOffset + i < items.length) {
                    // A press only moves the cursor; the release handler decides whether the tap
                    // commits.
                    cursor = scrollOffset + i;
                }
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
        // On text pages, a release at the end of the last page with no list following sets state
        // 5. Otherwise it advances one step, as the down key does.
        if (pages.length > 0 && pageIndex < pages.length) {
            // 分页模式下，处理向下翻页或结束
            if (pages.length == 0 || (pageIndex == pages.length - 1 && items.length == 0 && scrollOffset
                    + pageSize >= pageLength)) {
                setState(5);
            } else {
                // 向下导航
                onDownKey();
            }
        } else {
            if (items.length > 0) {
                // 处理项目选择
                int i = (y - panelY - getFontHeight() - 12) / (getFontHeight() + 2);
                // The explicit y test repeats the lower bound that onPointerPressed checks before
                // dividing, so a release just above the first row does not count as row 0. A hit
                // sets state 5 and keeps the cursor the press chose.
                if (y >= panelY + getFontHeight() + 12 && x >= panelX && x <= panelX + panelWidth && i < pageSize
                        && scrollOffset + i < items.length) {
                    setState(5);
                }
            } else {
                // 恢复父屏幕
                restoreParent();
            }
        }
    }
}
