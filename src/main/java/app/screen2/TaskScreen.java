/*
 * Keeps up to 32 tasks in three parallel arrays, where an id of -1 and a null name mark a free
 * slot. load fills them from a packet, addTask updates an entry by id or takes the first free
 * slot, and removeTask clears by id. The screen lists tasks starting from the selected one.
 * Cancelling goes through a TextListScreen confirmation whose result arrives in onChoice and sends
 * the task id.
 */
package app.screen2;

import app.catalog.MessageScreen;
import app.catalog.TextListScreen;
import app.io.PacketBuffer;
import core.ColoredText;
import core.Drawable;
import core.GameScreen;
import core.TextLayout;
import shop.ShopCommands;

import javax.microedition.lcdui.Graphics;

public final class TaskScreen extends GameScreen implements Drawable {
    /**
     * The three arrays share one index, and descriptions hold the text pre-wrapped to 220 pixels.
     */
    private static int[] taskIds;
    private static ColoredText[] tasks;
    private static TextLayout[] descriptions;
    private static int selectedIndex;
    /**
     * Order matters: onChoice treats option 1, the second label, as cancelling the task.
     */
    private static String[] buttons;
    private static TaskScreen instance = new TaskScreen();
    
    /**
     * Every slot is cleared first. All count entries are read so the buffer stays in step, but
     * only the first 32 are kept. Example: a count of 35 drops the last three, and a negative byte
     * reads none.
     */
    public static void load(PacketBuffer pb)
{
        taskIds = new int[32];
        tasks  = new ColoredText[32];
        descriptions = new TextLayout[32];

        int i;
        for(i = 0; i < taskIds.length; ++i) {
            taskIds[i] = -1;
        }

        byte count = pb.readByte();

        for(i = 0; i < count; ++i) {
            int id = pb.readShort();
            ColoredText name = pb.readMessage();
            ColoredText description = pb.readMessage();
            if(i < taskIds.length) {
                taskIds[i] = id;
                tasks[i] = name;
                descriptions[i] = new TextLayout(description, 220);
            }
        }

    }

    /**
     * The first pass refreshes the entry with the same id. The second pass takes the first slot
     * with no name. Either way the description is queued to MessageScreen, but when all 32 slots
     * are full the task is dropped and nothing is queued.
     */
    public static void addTask(int id, ColoredText name, ColoredText description)
{
        for(int index = 0; index < taskIds.length; ++index) {
            if(taskIds[index] == id) {
                taskIds[index] = id;
                tasks[index] = name;
                descriptions[index] = new TextLayout(description, 220);
                MessageScreen.enqueue(description);
                return;
            }
        }

        for(int index = 0; index < taskIds.length; ++index) {
            if(tasks[index] == null) {
                taskIds[index] = id;
                tasks[index] = name;
                descriptions[index] = new TextLayout(description, 220);
                MessageScreen.enqueue(description);
                return;
            }
        }

    }

    /**
     * Clears every slot carrying the id, so duplicates all go.
     */
    public static void removeTask(int id)
{
        for(int index = 0; index < tasks.length; ++index) {
            if(taskIds[index] == id) {
                taskIds[index] = -1;
                tasks[index] = null;
                descriptions[index] = null;
            }
        }

    }

    public static void reset()
{
        selectedIndex = 0;
        instance.rememberCurrent();
        instance.activate();
    }

    public final void onLeftKey()
{
    }

    public final void onRightKey()
{
    }

    /**
     * Moves to the nearest occupied slot above, skipping empty ones, and stays put when there is
     * none; onDownKey does the same downward up to slot 31.
     */
    public final void onUpKey()
{
        if(getState() != 1) {
            int index = selectedIndex;

            while(index - 1 >= 0) {
                --index;
                if(tasks[index] != null) {
                    selectedIndex = index;
                    return;
                }
            }
        }

    }

    public final void onDownKey()
{
        if(getState() != 2) {
            int index = selectedIndex;

            while(index + 1 < 32) {
                ++index;
                if(tasks[index] != null) {
                    selectedIndex = index;
                    return;
                }
            }
        }

    }

    public final void onActionA()
{
        if(tasks[selectedIndex] != null) {
            TextListScreen.show((new StringBuffer()).append("Надо отменить: ").append(tasks[selectedIndex].getText()).toString(), buttons, this);
        }

    }

    public final void onActionC()
{
        this.restoreParent();
    }

    /**
     * Drawing starts at the selected task, so earlier ones scroll out of view. An entry is skipped
     * once its title line would reach y 276, and an arrow is shown instead. Each description adds
     * the height returned by drawWrapped.
     */
    public final void update()
{
        drawPanelBlue(0, 0, screenWidth, screenHeight);
        drawPanelDark(5, 5, 230, 274);
        drawPanelWhite(32, 14, 178, 26);
        drawShadowedText("Задача", 120, 27 - getFontHalfHeight(), Graphics.TOP | Graphics.HCENTER, 16776960);

        int y = 50;
        for(int index = selectedIndex; index < 32; ++index) {
            if(tasks[index] != null) {
                if(y + getFontHeight() >= 276) {
                    drawDownArrow(120, 270);
                    break;
                }

                if(selectedIndex == index) {
                    fillRect(10, y + getFontHeight() / 2 - 1, 220, 2, 65280);
                } else {
                    fillRect(10, y + getFontHeight() / 2 - 1, 220, 2, 6710886);
                }

                drawLabel(tasks[index], 120, y, Graphics.TOP | Graphics.HCENTER);
                y += getFontHeight() + 2;
                y += descriptions[index].drawWrapped(10, y, 0, 276);
            }
        }

        drawFooter("Отмена задачи", "", "Назад");
    }

    public final void onChoice(int option)
{
        // Only the cancel request is sent; the local arrays stay unchanged here.
        if(option == 1 && tasks[selectedIndex] != null) {
            ShopCommands.beginPacket((byte) 2, 18).writeInt(taskIds[selectedIndex]);
            ShopCommands.endPacket();
        }

    }

    public final void onPointerPressed(int x, int y)
{
        this.handleTouchPress(x, y);
    }

    public final void onPointerReleased(int x, int y)
{
        this.handleTouchRelease(x, y);
    }

    static {
        // Sets the cursor to the first slot and the two labels of the confirmation list.
        selectedIndex = 0;
        buttons = new String[]{"Назад", "Отмена задачи"};
    }
}
