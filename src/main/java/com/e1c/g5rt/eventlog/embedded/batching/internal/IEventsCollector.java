package com.e1c.g5rt.eventlog.embedded.batching.internal;

/**
 * Интерфейс для взаимодействия коллектора событий с репозиторием. Предназначен для группировки событий и помещения в
 * них оперативную память или файл.
 *
 */
public interface IEventsCollector
{
    /**
     * Извлечение содержимого коллектора в виде файла.
     * 
     * @return извлеченное содержимое
     */
    FileWithEventsToSave grabEventsForFile();

    /**
     * Извлечение содержимого колектора в виде пачки событий.
     * 
     * @return извлеченное содержимое
     */
    ApplicationEventBatch grabEventsForStorage();

    /**
     * Проверка на то, включен ли коллектор.
     * 
     * @return true, если коллектор включен
     */
    boolean isEnabled();

    /**
     * Отключение записи в коллектор.
     */
    void disable();

    /**
     * Возврат пачки событий в хранилище если при записи в основное возникли ошибки.
     * 
     * @param batch пачка для возврата
     */
    void returnBatch(ApplicationEventBatch batch);
}
