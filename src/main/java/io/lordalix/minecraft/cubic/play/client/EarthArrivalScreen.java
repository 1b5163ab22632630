/*
 * Shows a wait screen built from an EarthStatus payload. The owner can swap the payload through
 * update while the screen is open, and each render reads whichever payload is current. Rendering
 * stacks the title, the place name if present, a status line chosen by the problem code, a wrapped
 * hint and the seconds waited. The only control is a leave button that disconnects and opens a
 * menu, and both boolean overrides return false.
 */
package io.lordalix.minecraft.cubic.play.client;

import io.lordalix.minecraft.cubic.play.EarthStatus;

import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_424;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_5481;
import net.minecraft.class_642;

/**
 * Loading screen shown while the Earth data is not yet available, with a single button to leave.
 */
public final class EarthArrivalScreen extends class_437 {

    private EarthStatus.Payload status;

    EarthArrivalScreen(final EarthStatus.Payload status) {
        super(class_2561.method_43471("lordalix.arrival.title"));
        this.status = status;
    }

    void update(final EarthStatus.Payload status) {
        this.status = status;
    }

    @Override
    protected void method_25426() {
        // A 200-wide button, horizontally centred and placed 40 pixels above the bottom edge.
        method_37063(class_4185.method_46430(class_2561.method_43471("lordalix.arrival.leave"), button -> leave())
                .method_46434(field_22789 / 2 - 100, field_22790 - 40, 200, 20).method_46431());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public void method_25394(final class_332 gui, final int mouseX, final int mouseY, final float delta) {
        super.method_25394(gui, mouseX, mouseY, delta);
        // Example: a height of 240 gives centreY 70, so the place is drawn at 86, the status line
        // at 110 and the hint from 126.
        final int centreY = field_22790 / 2 - 50;
        gui.method_27534(field_22793, field_22785, field_22789 / 2, centreY, 0xFFFFFF);
        if (!status.place().isEmpty()) {
            gui.method_27534(field_22793, class_2561.method_43470(status.place()), field_22789 / 2, centreY + 16, 0x9FD7FF);
        }
        final class_2561 line;
        final class_2561 detail;
        int lineColor = 0xCCCCCC;
        // Problems 1 and 2 use a yellow status line; any other code is treated as an ongoing
        // download.
        switch (status.problem()) {
            case 1 -> {
                line = class_2561.method_43471("lordalix.arrival.unreachable");
                detail = class_2561.method_43471("lordalix.arrival.unreachable.hint");
                lineColor = 0xFFCC55;
            }
            case 2 -> {
                line = class_2561.method_43471("lordalix.arrival.offlineMode");
                detail = class_2561.method_43471("lordalix.arrival.offlineMode.hint");
                lineColor = 0xFFCC55;
            }
            default -> {
                // The dot count cycles 0, 1, 2, 3 as method_658() advances in steps of 400.
                line = class_2561.method_43469("lordalix.arrival.downloading", ".".repeat((int) (class_156.method_658() / 400 % 4)));
                // From 20 waited seconds onward the hint changes from the first-visit text to the
                // slow text.
                detail = status.waitedSeconds() >= 20
                        ? class_2561.method_43471("lordalix.arrival.slow")
                        : class_2561.method_43471("lordalix.arrival.firstVisit");
            }
        }
        gui.method_27534(field_22793, line, field_22789 / 2, centreY + 40, lineColor);
        int y = centreY + 56;
        // The hint wraps at 300 pixels with an 11-pixel line step, and the waited line goes 8
        // pixels below the last wrapped line.
        for (final class_5481 wrapped : field_22793.method_1728(detail, 300)) {
            gui.method_35719(field_22793, wrapped, field_22789 / 2, y, 0xAAAAAA);
            y += 11;
        }
        if (status.waitedSeconds() > 0) {
            gui.method_27534(field_22793, class_2561.method_43469("lordalix.arrival.waited", status.waitedSeconds()),
                    field_22789 / 2, y + 8, 0x777777);
        }
    }

    private void leave() {
        // A local world is saved while disconnecting; a remote connection is simply dropped.
        final boolean single = field_22787.method_1542();
        // The local flag and the server entry are read before disconnecting, because the choice of
        // the next screen depends on them.
        final class_642 server = field_22787.method_1558();
        if (field_22787.field_1687 != null) {
            field_22787.field_1687.method_8525();
        }
        if (single) {
            field_22787.method_56134(new class_424(class_2561.method_43471("menu.savingLevel")));
        } else {
            field_22787.method_18099();
        }
        final class_442 title = new class_442();
        // A local world, or a connection with no server entry, returns to the title screen;
        // otherwise the multiplayer list opens with the title screen as its parent.
        field_22787.method_1507(single || server == null ? title : new class_500(title));
    }
}
