/*
 * Shows server-sent text pages and then a list of choices in a centred panel, as PagedListScreen
 * does. A chosen item is sent as one byte after battle command byte 0, with no call to
 * sendObjectChoice. The constructor reads an object id, a byte count of pages and a byte count of
 * items from the PacketBuffer. pageIndex equal to pages.length means the list is showing. cursor,
 * scrollOffset and pageLength are shared by the key, pointer and drawing methods and mean a text
 * line or a list row depending on that mode.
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
 * 分页选择屏幕类
 * 显示可分页的文本内容和列表项目，支持上下翻页、选择和发送战斗命令
 */
public final class PagedSelectScreen extends GameScreen {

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

    /** 文本页数组 */
    private TextLayout[] pages;

    /** 列表项目数组 */
    private ColoredText[] items;

    /** 当前页长度 */
    private int pageLength;

    /** 当前页索引 */
    private int pageIndex;

    /** 相关的标签项目 */
    private LabelItem target;

    /** 当前选中的项目索引 */
    private int cursor;

    /** 滚动偏移量 */
    private int scrollOffset;

    /**
     * 从网络数据构造分页选择屏幕
     *
     * @param buffer 包含页面和项目数据的数据包缓冲区
     */
    public PagedSelectScreen(PacketBuffer buffer) {
        // 读取相关的标签项目
        this.target = MapView.getObject(buffer.readInt());

        // 读取页面数量并初始化页面数组
        byte pageCount = buffer.readByte();
        // Pages are wrapped to panelWidth - 18. With pages, the screen opens on page 0; otherwise
        // pageIndex 0 equals pages.length and it opens on the list.
        this.pages = new TextLayout[pageCount];
        for (int i = 0; i < pageCount; i++) {
            this.pages[i] = new TextLayout(buffer.readMessage(), panelWidth - 18);
        }

        // 读取项目数量并初始化项目数组
        byte itemCount = buffer.readByte();
        this.items = new ColoredText[itemCount];
        for (int i = 0; i < itemCount; i++) {
            this.items[i] = buffer.readMessage();
        }

        // 计算当前页长度
        if (this.pages.length > 0) {
            this.pageLength = this.pages[0].getLineCount();
        } else {
            this.pageLength = itemCount;
        }

        // 初始化光标和滚动偏移
        this.cursor = 0;
        this.scrollOffset = 0;
    }

    /**
     * 屏幕激活事件处理 根据当前屏幕是否为战斗屏幕调整层级关系
     */
    public final void onActivate() {
        // 获取当前主屏幕
        GameScreen currentScreen = MainCanvas.getCurrentScreen();

        // Over a battle screen, this screen becomes the battle screen's parent instead of being
        // activated. Unlike PagedListScreen.onActivate, cursor, scrollOffset and pageIndex are not
        // reset here, so a reactivated instance resumes where it was.
        if (currentScreen instanceof BattleScreen) {
            // 如果当前是战斗屏幕，接管其父屏幕，并把本屏幕设为战斗屏幕的父屏幕
            setParent(currentScreen.getParent());
            currentScreen.setParent(this);
        } else {
            rememberCurrent();
            activate();
        }
    }

    /**
     * 向上键处理 在页面和项目列表间导航
     */
    public final void onUpKey() {
        // 状态为1时忽略按键
        if (getState() == 1) {
            return;
        }

        // On text pages, up jumps back pageSize lines, clamped at 0, and in the list it moves one
        // row. At cursor 0 it steps to the previous page, and the clamp below then sets
        // scrollOffset to 0.
        if (this.cursor > 0) {
            // 如果当前不在项目列表中，向上移动
            if (this.pageIndex < this.pages.length) {
                this.cursor -= pageSize;
                if (this.cursor < 0) {
                    this.cursor = 0;
                }
            } else {
                this.cursor--;
            }
        } else if (this.pageIndex > 0) {
            // 如果到达顶部，切换到上一页
            this.pageIndex--;
            this.cursor = 0;
            this.pageLength = this.pages[this.pageIndex].getLineCount();
        }

        // 确保滚动偏移不大于光标位置
        if (this.scrollOffset > this.cursor) {
            this.scrollOffset = this.cursor;
        }
    }

    /**
     * 向下键处理 在页面和项目列表间导航
     */
    public final void onDownKey() {
        // 状态为2时忽略按键
        if (getState() == 2) {
            return;
        }

        // Branch order: list mode first; then scrolling within a page while scrollOffset +
        // pageSize < pageLength; then moving to the next page; and finally entering the list if it
        // has items.
        if (this.pages.length <= 0 || this.pageIndex >= this.pages.length) {
            if (this.items.length > 0) {
                this.cursor++;
                if (this.cursor == this.pageLength) {
                    this.cursor = this.pageLength - 1;
                }
            }
        } else if (this.scrollOffset + pageSize < this.pageLength) {
            this.cursor += pageSize;
            if (this.cursor > this.pageLength - 1) {
                this.cursor = this.pageLength - 1;
            }
        } else {
            // 如果到达底部，切换到下一页
            if (this.pageIndex < this.pages.length - 1) {
                this.pageIndex++;
                this.cursor = 0;
                this.scrollOffset = 0;
                this.pageLength = this.pages[this.pageIndex].getLineCount();
            } else {
                if (this.items.length > 0) {
                    // 切换到项目列表
                    this.pageIndex = this.pages.length;
                    this.cursor = 0;
                    this.scrollOffset = 0;
                    this.pageLength = this.items.length;
                }
            }
        }

        // 确保滚动偏移能够跟随光标
        if (this.cursor - this.scrollOffset >= pageSize - 1) {
            this.scrollOffset = this.cursor - pageSize + 1;
        }
    }

    /**
     * A键处理 选择当前项目并执行战斗命令
     */
    public final void onActionA() {
        // Any list item except the last sends command byte 0, with the cursor written as one byte
        // between beginPacket and endPacket; the last item only closes. The byte cast keeps the
        // value, because item counts come from a signed byte, which caps the cursor here at 125.
        if (this.pageIndex == this.pages.length && this.items.length > 0) {
            if (this.cursor < this.items.length - 1) {
                restoreParent();
                WaitScreen.begin("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435");
                PacketBuffer buffer = BattleCommands.beginPacket((byte) 0, 4);
                buffer.writeByte((byte) this.cursor);
                BattleCommands.endPacket();
                return;
            }
            restoreParent();
            return;
        }

        // 已到内容末尾时直接退出
        if ((this.pages.length == 0 || this.pageIndex == this.pages.length - 1) && this.items.length == 0
                && this.scrollOffset + pageSize >= this.pageLength) {
            // At the end of the final text with no list, confirming only closes the screen, with
            // no packet sent; PagedListScreen sends choice 0 in this case.
            restoreParent();
            return;
        }

        // 否则向下导航
        onDownKey();
    }

    /**
     * C键处理 空实现
     */
    public final void onActionC() {
    }

    /**
     * B键处理 与A键功能相同
     */
    public final void onActionB() {
        // B confirms exactly as A does; C has no action on this screen.
        onActionA();
    }

    /**
     * 绘制屏幕内容 绘制面板背景、页面内容和项目列表
     */
    public final void update() {
        // 通知父屏幕
        notifyParent();

        // 绘制主面板背景
        drawPanelBlue(panelX, panelY, panelWidth, panelHeight);

        // 绘制内容区域背景
        drawPanelDark(panelX + 6, panelY + 8 + getFontHeight(), panelWidth - 12, panelHeight - getFontHeight() - 14);

        // 计算内容起始Y坐标
        int contentY = panelY + getFontHeight() + 12;

        // 绘制交替显示的标题信息
        if (this.pageIndex % 2 == 0) {
            // Even pageIndex shows the target's icon and label, odd shows the player's avatar and
            // name. The list's header follows the parity of pages.length.
            if (this.target != null && this.target.getIcon() != null) {
                Image icon = this.target.getIcon();
                drawImage(icon, panelX + 6, contentY - icon.getHeight() - 6, Graphics.TOP | Graphics.LEFT);
                drawLabel(this.target.getLabel(), panelX + 9 + icon.getWidth(), panelY + 6, Graphics.TOP | Graphics.LEFT);
            }
        } else if (CharacterScreen.getName() != null) {
            Avatar.drawAnimated(CharacterScreen.getSpriteIndex(), panelX + 6 + 10, contentY - 40 - 6, false);
            drawLabel(CharacterScreen.getName(), panelX + 9 + 20, panelY + 6, Graphics.TOP | Graphics.LEFT);
        }

        // 绘制页面内容或项目列表
        if (this.pageIndex < this.pages.length) {
            if (this.scrollOffset < this.pages[this.pageIndex].getLineCount()) {
                // Text starts at line scrollOffset and is clipped at panelY + panelHeight - 8.
                this.pages[this.pageIndex].drawWrapped(panelX + 12, contentY, this.scrollOffset,
                        panelY + panelHeight - 8);
            }
        } else {
            // Draws at most pageSize rows starting at scrollOffset, each fontHeight + 2 pixels
            // apart, the same step the pointer handlers divide by.
            for (int i = this.scrollOffset; i < this.pageLength && i - this.scrollOffset < pageSize; i++) {
                if (this.items.length > 0 && i < this.items.length) {
                    if (i == this.cursor) {
                        // 绘制选中项的高亮背景
                        fillRoundedRect(panelX + 10, contentY + (getFontHeight() - 8) / 2, panelWidth - 20, 8, 4, 4,
                                0x6699FF);
                        // 高亮显示选中项，使用黄色文本
                        drawLabelColored(this.items[i], panelX + 20, contentY, Graphics.TOP | Graphics.LEFT, 0xFFFF00);
                    } else {
                        // 绘制未选中项，使用白色文本
                        drawLabelColored(this.items[i], panelX + 20, contentY, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
                    }
                }
                contentY += getFontHeight() + 2;
            }
        }

        // 绘制向上箭头（表示可以向下滚动）
        if (this.scrollOffset + pageSize < this.pageLength || (this.pageIndex < this.pages.length
                && this.items.length > 0)) {
            // The down arrow shows while lines remain below, or while on text pages with a list
            // still to come. The up arrow shows once the view is scrolled or past page 0.
            drawDownArrow(panelX + panelWidth - 12, panelY + panelHeight - 12);
        }

        // 绘制向下箭头（表示可以向上滚动）
        if (this.scrollOffset > 0 || this.pageIndex > 0) {
            drawUpArrow(panelX + panelWidth - 12, panelY + getFontHeight() + 4);
        }
    }

    /**
     * 指针按下处理 选择点击的项目
     *
     * @param x 指针X坐标
     * @param y 指针Y坐标
     */
    public final void onPointerPressed(int x, int y) {
        if ((this.pages.length <= 0 || this.pageIndex >= this.pages.length) && this.items.length > 0) {
            // 计算点击的项目索引
            int relativeY = y - panelY - getFontHeight() - 12;
            // The sign test comes before the division because truncation toward zero would map a
            // tap just above the list to row 0. With a 16-pixel font, a tap 20 pixels below the
            // list top gives 20 / 18 = row 1, so the cursor becomes scrollOffset + 1.
            if (relativeY >= 0) {
                int itemIndex = relativeY / (getFontHeight() + 2);
                // 检查点击是否在项目区域内
                if (x >= panelX && x <= panelX + panelWidth && itemIndex < pageSize
                        && this.scrollOffset + itemIndex < this.items.length) {
                    this.cursor = this.scrollOffset + itemIndex;
                }
            }
        }
    }

    /**
     * 指针释放处理 在项目或面板边界处理点击事件
     *
     * @param x 指针X坐标
     * @param y 指针Y坐标
     */
    public final void onPointerReleased(int x, int y) {
        // In text mode, a release sets state 5 only at the end of the last page when no list
        // follows; otherwise it advances as the down key does.
        if (this.pages.length > 0 && this.pageIndex < this.pages.length) {
            // 分页模式下向下导航或结束
            if (this.pages.length == 0 || (this.pageIndex == this.pages.length - 1 && this.items.length == 0
                    && this.scrollOffset + pageSize >= this.pageLength)) {
                setState(5);
            } else {
                onDownKey();
            }
        } else if (this.items.length > 0) {
            // 计算点击的项目索引
            int itemIndex = (y - panelY - getFontHeight() - 12) / (getFontHeight() + 2);
            // The y bound repeats the sign test, since integer division would turn a release just
            // above the list into row 0. A hit sets state 5 and keeps the cursor the press chose.
            if (y >= panelY + getFontHeight() + 12 && x >= panelX && x <= panelX + panelWidth && itemIndex < pageSize
                    && this.scrollOffset + itemIndex < this.items.length) {
                setState(5);
            }
        } else {
            // When there are no items and no text page is showing, a release closes the screen.
            restoreParent();
        }
    }
}
