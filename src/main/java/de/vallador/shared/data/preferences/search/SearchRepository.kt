package de.vallador.shared.data.preferences.search

import kotlinx.coroutines.flow.MutableStateFlow

class SearchRepository(
    private val searchPreference: SearchPreference,
) {

    val searchHistoryFlow = MutableStateFlow<List<String>?>(null)

    init {
        // The history is read once here. After that, the flow changes only through the methods
        // below.
        searchHistoryFlow.value = searchPreference.history
    }

    fun addSearchQueryToHistory(query: String) {
        // мы получаем текущую историю поиска из сохранённых настроек
        // или пустой список, если истории нет
        val currentHistory = searchPreference.history ?: emptyList()

        // мы добавляем новый поисковой запрос в начало списка
        val newHistory = currentHistory.toMutableList().apply {
            // The query goes in front before duplicates are removed, and toSet keeps the first
            // occurrence. So [a, b, c] plus b gives [b, a, c].
            add(0, query)
        }

        // мы убираем дубликаты и ограничиваем список 10 последними запросами
        val updatedHistory = newHistory.toSet().toList().take(10)

        // мы сохраняем обновлённый список в настройках
        searchPreference.history = updatedHistory

        // актуализируем
        searchHistoryFlow.value = updatedHistory
    }

    fun removeSearchQueryFromHistory(query: String) {
        // мы получаем текущую историю поиска из настроек
        val currentHistory = searchPreference.history

        // мы создаём новый список, исключая запрос, который нужно удалить
        val newHistory = currentHistory?.filter { it != query }

        // An emptied list becomes null, so the key is removed instead of an empty string being
        // stored.
        val updatedHistory = newHistory.takeIf { it?.isNotEmpty() == true }

        // мы сохраняем обновлённый список в настройках
        searchPreference.history = updatedHistory

        // актуализируем
        searchHistoryFlow.value = updatedHistory
    }

    fun removeAllSearchQueries() {
        searchPreference.history = null
        searchHistoryFlow.value = null
    }
}
