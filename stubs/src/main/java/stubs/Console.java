// Stand-in for a Paper server's console (stubs/), not the real server: it starts the plug-in jars given as
// arguments and plays what a console and the players' clients would do, one typed line at a time.
package stubs;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryInteractEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;

/** Reads console lines until "stop" or the end of the input. */
public final class Console {

    private static final Pattern PLAYER_LINE = Pattern.compile("([A-Za-z0-9_.]{1,32}):(?: (.*))?");
    private static final String HELP = String.join("\n",
            "Console commands:",
            "  <command> <args>              a plug-in command as the console, e.g. fmt info",
            "  op <Name>                     make a player a server operator",
            "  join <Name> / quit <Name>     a player logs in / out",
            "  <Name>: /<command> <args>     a player runs a command",
            "  <Name>: <text>                a player chats",
            "  sign <Name> <line>|<line>...  a player writes a sign",
            "  book <Name> <page>|<page>...  a player signs a book (draft <Name> ... saves it unsigned)",
            "  hold <Name> <MATERIAL>        puts a new item into the player's main hand",
            "  anvil <Name> <text>           renames the item in hand at an anvil and takes the result",
            "  click <Name> <slot>           clicks a slot of the open inventory (drag <Name> <slot> drags)",
            "  tab <Name|CONSOLE> <line>     the completions for a command line",
            "  stop                          disables the plug-ins and ends");

    private final Server server;
    private final Map<UUID, Component> shownHand = new HashMap<>();
    private final Map<UUID, List<Component>> shownInventory = new HashMap<>();

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        PrintStream stdout = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("").getAbsoluteFile(), stdout::println);
        for (String jar : args) {
            server.loadPlugin(new URLClassLoader(new URL[]{new File(jar).toURI().toURL()},
                    Console.class.getClassLoader()));
        }
        server.log("Done. Type \"help\" for the console commands, \"stop\" to end.");
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.handle(line)) {
            // one line at a time
        }
        server.shutdown();
        server.log("Stopped.");
    }

    /** Runs one console line and prints what changed for the players; false for "stop". */
    public boolean handle(String line) {
        String raw = line.stripLeading();
        String l = raw.stripTrailing();
        if (l.isEmpty()) {
            return true;
        }
        Matcher m = PLAYER_LINE.matcher(l);
        if (m.matches()) {
            Player p = online(m.group(1));
            String text = m.group(2) == null ? "" : m.group(2);
            if (p != null && text.startsWith("/")) {
                onMain(() -> server.dispatchCommand(p, text.substring(1)));
            } else if (p != null) {
                chat(p, text);
            }
        } else {
            String[] w = l.split(" ", 3);
            String cmd = w[0].toLowerCase(Locale.ROOT);
            String name = w.length > 1 ? w[1] : "";
            String rest = w.length > 2 ? w[2] : "";
            switch (cmd) {
                case "stop" -> {
                    return false;
                }
                case "help" -> server.log(HELP);
                case "op" -> {
                    server.op(name);
                    server.log("Made " + name + " a server operator");
                }
                case "join" -> onMain(() -> server.join(name));
                case "quit" -> onMain(() -> {
                    if (!server.quit(name)) {
                        server.log(name + " is not online");
                    }
                });
                case "tab" -> {
                    String[] untrimmed = raw.split(" ", 3);
                    tab(name, untrimmed.length > 2 ? untrimmed[2] : "");
                }
                case "hold", "sign", "book", "draft", "anvil", "click", "drag" -> {
                    Player p = online(name);
                    if (p != null) {
                        onMain(() -> act(cmd, p, rest));
                    }
                }
                default -> {
                    if (server.command(cmd) != null) {
                        onMain(() -> server.dispatchCommand(server.getConsoleSender(), l));
                    } else {
                        server.log("Unknown console command: " + cmd + " (type \"help\")");
                    }
                }
            }
        }
        onMain(this::showChanges);
        return true;
    }

    private void onMain(Runnable job) {
        server.getScheduler().callOnMain(job);
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) {
            server.log((name.isEmpty() ? "A name is missing" : name + " is not online") + " (type \"help\")");
        }
        return p;
    }

    /** Fired off the main thread, as a client's chat is; then sent to everyone unless cancelled. */
    private void chat(Player p, String text) {
        // The event is fired on the console-reading thread and the line is then built as "Name:
        // text" for all online players and the console, whereas Paper sends the message to the
        // event's viewers through its chat renderer.
        AsyncChatEvent e = new AsyncChatEvent(p, Component.text(text));
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) {
            Component line = Component.text(p.getName() + ": ").append(e.message());
            server.getOnlinePlayers().forEach(r -> r.sendMessage(line));
            server.getConsoleSender().sendMessage(line);
        }
    }

    private void tab(String who, String line) {
        CommandSender sender = who.equalsIgnoreCase("CONSOLE") ? server.getConsoleSender() : online(who);
        if (sender != null) {
            onMain(() -> server.log("[" + sender.getName() + "] tab: "
                    + String.join(", ", server.tabComplete(sender, line))));
        }
    }

    private void act(String cmd, Player p, String rest) {
        switch (cmd) {
            case "hold" -> {
                try {
                    p.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(rest.toUpperCase(Locale.ROOT))));
                } catch (IllegalArgumentException e) {
                    server.log("Unknown material: " + rest);
                }
            }
            case "sign" -> sign(p, rest);
            case "book", "draft" -> book(p, rest, cmd.equals("book"));
            case "anvil" -> anvil(p, rest);
            default -> click(p, rest, cmd.equals("drag"));
        }
    }

    private static List<Component> parts(String text) {
        List<Component> out = new ArrayList<>();
        for (String s : text.split("\\|", -1)) {
            out.add(Component.text(s));
        }
        return out;
    }

    private void sign(Player p, String text) {
        List<Component> lines = parts(text);
        while (lines.size() < 4) {
            lines.add(Component.empty());
        }
        SignChangeEvent e = call(new SignChangeEvent(p, lines.subList(0, 4)));
        if (e.isCancelled()) {
            return;
        }
        // The accepted lines are only printed to the player, whereas a real server writes them
        // onto the sign block.
        for (int i = 0; i < e.lines().size(); i++) {
            if (!PlainTextComponentSerializer.plainText().serialize(e.lines().get(i)).isEmpty()) {
                server.print(p.getName(), Component.text("sign line " + (i + 1) + ": ").append(e.lines().get(i)));
            }
        }
    }

    private void book(Player p, String text, boolean signing) {
        ItemStack book = new ItemStack(signing ? Material.WRITTEN_BOOK : Material.WRITABLE_BOOK);
        BookMeta meta = ((BookMeta) book.getItemMeta()).pages(parts(text));
        PlayerEditBookEvent e = call(new PlayerEditBookEvent(p, meta, signing));
        if (e.isCancelled()) {
            return;
        }
        book.setItemMeta(e.getNewBookMeta());
        p.getInventory().setItemInMainHand(book);
        List<Component> pages = e.getNewBookMeta().pages();
        for (int i = 0; i < pages.size(); i++) {
            server.print(p.getName(), Component.text("book page " + (i + 1) + ": ").append(pages.get(i)));
        }
    }

    /** The vanilla result names the item as typed; the player takes whatever result is left. */
    private void anvil(Player p, String text) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            server.log(p.getName() + " holds nothing to rename");
            return;
        }
        ItemStack result = hand.clone();
        result.editMeta(meta -> meta.displayName(Component.text(text)));
        AnvilView view = new AnvilView(new AnvilInventory(hand.clone()), p.getInventory(), p, text);
        ItemStack taken = call(new PrepareAnvilEvent(view, result)).getResult();
        if (taken == null || taken.getType().isAir()) {
            server.log(p.getName() + ": the anvil shows no result");
            return;
        }
        // The result simply replaces the held item, whereas a real anvil also charges experience
        // levels for taking the result.
        p.getInventory().setItemInMainHand(taken);
        server.print(p.getName(), describe("anvil result: ", taken));
        shownHand.put(p.getUniqueId(), describe("hand: ", taken));
    }

    /** A click picks the item up unless a plug-in cancels it; a drag only reports. */
    private void click(Player p, String slotText, boolean drag) {
        InventoryView view = p.getOpenInventory();
        int raw;
        try {
            raw = Integer.parseInt(slotText.trim());
        } catch (NumberFormatException e) {
            raw = -1;
        }
        if (view == null) {
            server.log(p.getName() + " has no inventory open");
            return;
        }
        Inventory top = view.getTopInventory();
        Inventory clicked = raw < top.getSize() ? top : view.getBottomInventory();
        int slot = raw < top.getSize() ? raw : raw - top.getSize();
        if (raw < 0 || slot >= clicked.getSize()) {
            server.log("No such slot: " + slotText);
            return;
        }
        InventoryInteractEvent e = call(drag ? new InventoryDragEvent(view) : new InventoryClickEvent(view, clicked, slot));
        server.log("[" + p.getName() + "] " + (drag ? "drag " : "click ") + raw
                + (e.isCancelled() ? ": cancelled" : ": allowed"));
        if (!e.isCancelled() && !drag) {
            // An allowed click only empties the slot, whereas on a real server the picked-up item
            // moves onto the player's cursor.
            clicked.setItem(slot, null);
        }
    }

    private <E extends Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private static Component describe(String label, ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        Component c = Component.text(label + item.getType());
        return meta != null && meta.hasDisplayName() ? c.append(Component.text(" ")).append(meta.displayName()) : c;
    }

    /** Prints each player's main hand and open inventory when they differ from what was printed last. */
    private void showChanges() {
        List<UUID> ids = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            ids.add(id);
            Component hand = describe("hand: ", p.getInventory().getItemInMainHand());
            Component before = shownHand.put(id, hand);
            if (before == null ? !p.getInventory().getItemInMainHand().getType().isAir() : !before.equals(hand)) {
                server.print(p.getName(), hand);
            }
            List<Component> inv = describe(p.getOpenInventory());
            if (!Objects.equals(inv, shownInventory.get(id))) {
                if (inv == null) {
                    server.print(p.getName(), Component.text("inventory closed"));
                } else {
                    inv.forEach(c -> server.print(p.getName(), c));
                }
            }
            shownInventory.put(id, inv);
        }
        shownHand.keySet().retainAll(ids);
        shownInventory.keySet().retainAll(ids);
    }

    private static List<Component> describe(InventoryView view) {
        if (view == null) {
            return null;
        }
        Inventory top = view.getTopInventory();
        List<Component> out = new ArrayList<>();
        out.add(Component.text("inventory: ").append(top.title()).append(Component.text(" (" + top.getSize() + " slots)")));
        for (int i = 0; i < top.getSize(); i++) {
            if (top.getItem(i) != null) {
                out.add(describe("  slot " + i + ": ", top.getItem(i)));
            }
        }
        return out;
    }
}
