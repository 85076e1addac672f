// Stand-in for owo-ui's BaseUIModelScreen: reads the UI model, owo's XML at
// assets/<namespace>/owo_ui/<path>.xml on the classpath, and builds the tree it describes. Known
// here: flow-layout (direction), stack-layout, button (text), label (text), with id, children and
// fixed or content sizing.
package io.wispforest.owo.ui.base;

import io.wispforest.owo.ui.component.Components;
import io.wispforest.owo.ui.container.Containers;
import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.ParentComponent;
import io.wispforest.owo.ui.core.Sizing;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class BaseUIModelScreen<R extends ParentComponent> extends BaseOwoScreen<R> {
    protected final Class<R> rootComponentClass;
    private final DataSource source;

    protected BaseUIModelScreen(Class<R> rootComponentClass, DataSource source) {
        this.rootComponentClass = rootComponentClass;
        this.source = source;
    }

    @Override
    protected OwoUIAdapter<R> createAdapter() {
        // Only asset sources are read: any other DataSource fails this cast, whereas owo-ui can
        // also load a model from a file.
        class_2960 id = ((DataSource.AssetDataSource) source).assetPath();
        String path = "/assets/" + id.method_12836() + "/owo_ui/" + id.method_12832() + ".xml";
        try (InputStream in = BaseUIModelScreen.class.getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("No UI model with id " + id + " was found");
            Element components = elements(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement()).get(0);
            return new OwoUIAdapter<>(rootComponentClass.cast(parse(elements(components).get(0))));
        } catch (Exception e) {
            throw new IllegalStateException("Could not load UI model " + id, e);
        }
    }

    private static Component parse(Element element) {
        Component component = switch (element.getTagName()) {
            case "flow-layout" -> element.getAttribute("direction").equals("horizontal")
                    ? Containers.horizontalFlow(Sizing.content(), Sizing.content())
                    : Containers.verticalFlow(Sizing.content(), Sizing.content());
            case "stack-layout" -> Containers.stack(Sizing.content(), Sizing.content());
            case "button" -> Components.button(class_2561.method_43470(text(element)), button -> {});
            case "label" -> Components.label(class_2561.method_43470(text(element)));
            // Only four tags are known here; owo-ui models accept many more components, such as
            // text boxes and scroll containers.
            default -> throw new IllegalArgumentException("Unknown component <" + element.getTagName() + ">");
        };
        if (element.hasAttribute("id")) component.id(element.getAttribute("id"));
        for (Element property : elements(element)) {
            switch (property.getTagName()) {
                case "children" -> elements(property).forEach(child -> ((ParentComponent) component).children().add(parse(child)));
                case "sizing" -> elements(property).forEach(axis -> {
                    Sizing sizing = axis.getAttribute("method").equals("fixed")
                            ? Sizing.fixed(Integer.parseInt(axis.getTextContent().trim())) : Sizing.content();
                    if (axis.getTagName().equals("horizontal")) component.horizontalSizing(sizing);
                    else component.verticalSizing(sizing);
                });
                // Other properties, such as padding or alignment, are ignored here, whereas owo-ui
                // applies them.
                default -> {}
            }
        }
        return component;
    }

    private static String text(Element element) {
        return elements(element).stream().filter(e -> e.getTagName().equals("text")).map(e -> e.getTextContent().trim()).findFirst().orElse("");
    }

    private static List<Element> elements(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) elements.add(element);
        }
        return elements;
    }

    public interface DataSource {
        static DataSource asset(class_2960 assetPath) { return new AssetDataSource(assetPath); }

        record AssetDataSource(class_2960 assetPath) implements DataSource {}
    }
}
