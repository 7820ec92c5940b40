package ru.elrelin.app;

/**
 * R.
 *
 * <p>Справочник идентификаторов ресурсов: значков, необработанных файлов, стилей и XML-файлов.</p>
 */
public final class R {
    private R() {
        // Константы ресурсов созданы приложением во время сборки.
    }

    /**
     * drawable.
     *
     * <p>Идентификаторы графических ресурсов.</p>
     */
    public static final class drawable {
        public static int ic_shield = 0x7f040006;

        private drawable() {
            // Константы ресурсов созданы приложением во время сборки.
        }
    }

    /**
     * raw.
     *
     * <p>Идентификаторы необработанных файловых ресурсов.</p>
     */
    public static final class raw {
        public static int native_notices = 0x7f080000;

        private raw() {
            // Константы ресурсов созданы приложением во время сборки.
        }
    }

    /**
     * style.
     *
     * <p>Идентификаторы ресурсов стилей.</p>
     */
    public static final class style {
        public static int Theme_ElreLin = 0x7f0a0009;

        private style() {
            // Константы ресурсов созданы приложением во время сборки.
        }
    }

    /**
     * xml.
     *
     * <p>Идентификаторы XML-ресурсов.</p>
     */
    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {
            // Константы ресурсов созданы приложением во время сборки.
        }
    }
}
